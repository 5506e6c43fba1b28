/*
 * Tests for WNSimpleXmlRegPopulator that load a copy of examples/jpos.xml, save it to another file
 * and reload it, report a malformed file, and read the entries of the registry built by
 * JposServiceLoader. The copy is taken through a path relative to the working directory, so the
 * tests expect to run from the project root.
 */
package com.wn.retail.jpos113base.config.simple.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WNSimpleXmlRegPopulatorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Set<String> names(Enumeration entries)
	{
		Set<String> names = new HashSet<String>();
		while (entries.hasMoreElements())
			names.add(((JposEntry) entries.nextElement()).getLogicalName());
		return names;
	}

	@Test
	public void loadsAndSavesJclXml() throws Exception
	{
		File f = tmp.newFile("jpos.xml");
		Files.copy(Paths.get("examples/jpos.xml"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("jpos.config.populatorFile", f.getPath());
		WNSimpleXmlRegPopulator pop = new WNSimpleXmlRegPopulator();
		try
		{
			pop.load();
		}
		finally
		{
			// Cleared in finally so that a failing load cannot leave the property set for other
			// tests.
			System.clearProperty("jpos.config.populatorFile");
		}
		assertNull(pop.getLastLoadException());
		assertEquals(new HashSet<String>(Arrays.asList("xmlPrinter", "xmlDrawer")), names(pop.getEntries()));
		assertNotNull(pop.getEntriesURL());

		File copy = new File(tmp.getRoot(), "copy.xml");
		// The round trip compares only logical names, so it shows that entries survive a save and
		// reload, but not each property value.
		pop.save(pop.getEntries(), copy.getPath());
		WNSimpleXmlRegPopulator reloaded = new WNSimpleXmlRegPopulator();
		reloaded.load(copy.getPath());
		assertEquals(names(pop.getEntries()), names(reloaded.getEntries()));
	}

	@Test
	public void malformedFileIsReported() throws Exception
	{
		File f = tmp.newFile("bad.xml");
		// The tags are left unclosed, so parsing fails and load() records the error instead of
		// throwing.
		Files.write(f.toPath(), Arrays.asList("<JposEntries><JposEntry>"));
		WNSimpleXmlRegPopulator pop = new WNSimpleXmlRegPopulator();
		pop.load(f.getPath());
		assertNotNull(pop.getLastLoadException());
	}

	@Test
	public void compositePopulatorHoldsEntriesOfBothFiles()
	{
		// This relies on the loader configuration on the test class path to supply all four names
		// through the manager's single registry.
		Set<String> names = names(JposServiceLoader.getManager().getEntryRegistry().getEntries());
		assertTrue(names.containsAll(Arrays.asList("defaultPrinter", "WN.nd77.printer", "xmlPrinter", "xmlDrawer")));
	}
}
