/*
 * Tests for PropertyFileRegPopulator, each writing its own properties file into a JUnit temporary
 * folder and loading it either through the jpos.config.populatorFile or
 * jpos.config.populatorFileURL system property, by a name found on java.class.path, or by a direct
 * path. Tests check typed values with ":type" suffixes, the derived category and defaults of "WN."
 * entries, and saving back to the loaded file or to another one. They also check that a populator
 * loaded from a URL refuses to save, and how load errors are reported. Shared system properties
 * are reset after every test so one test's configuration cannot leak into the next.
 */
package com.wn.retail.jpos113base.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jpos.config.JposEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyFileRegPopulatorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearProperties()
	{
		// System properties are JVM-wide, so leaving either one set would change which file a
		// later test's plain load() picks up.
		System.clearProperty("jpos.config.populatorFile");
		System.clearProperty("jpos.config.populatorFileURL");
	}

	private File write(String name, String... lines) throws Exception
	{
		File f = new File(tmp.getRoot(), name);
		// Files.write joins the lines with the platform line separator in UTF-8, which is why the
		// save test looks for System.lineSeparator() between lines.
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	/**
	 * Keys entries by logical name; if two entries shared a name, the later one would replace the
	 * earlier in the map.
	 */
	private static Map<String, JposEntry> byName(Enumeration entries)
	{
		Map<String, JposEntry> map = new HashMap<String, JposEntry>();
		while (entries.hasMoreElements())
		{
			JposEntry e = (JposEntry) entries.nextElement();
			map.put(e.getLogicalName(), e);
		}
		return map;
	}

	/** JCL's way: the file named by jpos.config.populatorFile, then load(). */
	private PropertyFileRegPopulator loadConfigured(File f)
	{
		System.setProperty("jpos.config.populatorFile", f.getPath());
		PropertyFileRegPopulator pop = new PropertyFileRegPopulator();
		pop.load();
		return pop;
	}

	private File sample() throws Exception
	{
		// Yields three entries: "printer" with a comment above its baudRate line, and the two WN
		// entries "WN.nd77.printer" and "WN.kb.main".
		return write("jposentries.properties",
				"service.POSPrinter.printer.workerClass=com.example.Printer",
				"# the port",
				"service.POSPrinter.printer.baudRate:int=9600",
				"WN.nd77.printer.timeout:long=500",
				"WN.kb.main.port=COM1");
	}

	@Test
	public void loadsRegularEntriesWithTypes() throws Exception
	{
		// Mixes lines that must not produce properties (a comment, a blank line, a line without
		// "=", a key with too many dots, an unknown type) with one valid "scan" entry.
		PropertyFileRegPopulator pop = loadConfigured(write("a.properties",
				"# comment", "", "no equals sign", "service.Scanner.scan.too.deep=x",
				"service.Scanner.scan.workerClass=com.example.Scanner",
				"service.Scanner.scan.enabled:bool=true",
				"service.Scanner.scan.prefix:char=A",
				"service.Scanner.scan.amount:java.math.BigDecimal=1.50",
				"service.Scanner.scan.bad:nosuchtype=1"));
		assertNull(pop.getLastLoadException());
		Map<String, JposEntry> entries = byName(pop.getEntries());
		assertEquals(1, entries.size());
		JposEntry scan = entries.get("scan");
		assertEquals("Scanner", scan.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME));
		assertEquals("com.example.Scanner", scan.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME));
		assertEquals(Boolean.TRUE, scan.getPropertyValue("enabled"));
		assertEquals(Character.valueOf('A'), scan.getPropertyValue("prefix"));
		assertEquals(new java.math.BigDecimal("1.50"), scan.getPropertyValue("amount"));
		assertFalse(scan.hasPropertyWithName("bad"));
		// The exact count makes sure that none of the malformed lines added a stray property to
		// the entry.
		assertEquals(6, scan.getPropertyCount());
	}

	@Test
	public void loadsWnEntriesWithGuessedCategoryAndDefaults() throws Exception
	{
		PropertyFileRegPopulator pop = loadConfigured(write("wn.properties",
				"WN.ba63.linedisplay.port=COM2",
				"WN.ba63.linedisplay.vendorName=Own Vendor",
				"WN.other.device.port=COM3",
				"WN.my.scanner.referenceEntryDevCat=POSKeyboard"));
		Map<String, JposEntry> entries = byName(pop.getEntries());
		// Only two entries come out: "WN.other.device" gets none, while "WN.my.scanner" takes its
		// category from referenceEntryDevCat.
		assertEquals(2, entries.size());
		JposEntry display = entries.get("WN.ba63.linedisplay");
		assertEquals("LineDisplay", display.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME));
		assertEquals("Own Vendor", display.getPropertyValue(JposEntry.VENDOR_NAME_PROP_NAME));
		assertEquals("1.5", display.getPropertyValue(JposEntry.JPOS_VERSION_PROP_NAME));
		assertEquals("<none>", display.getPropertyValue(JposEntry.SI_FACTORY_CLASS_PROP_NAME));
		assertEquals("POSKeyboard", entries.get("WN.my.scanner").getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME));
	}

	@Test
	public void loadsFromClassPathFolder() throws Exception
	{
		File f = sample();
		String classPath = System.getProperty("java.class.path");
		// Prepends the temporary folder so that the bare file name given to load() resolves
		// through the class path; the finally block restores the old value for later tests.
		System.setProperty("java.class.path", tmp.getRoot().getPath() + File.pathSeparator + classPath);
		try
		{
			PropertyFileRegPopulator pop = new PropertyFileRegPopulator();
			pop.load(f.getName());
			assertEquals(3, byName(pop.getEntries()).size());
		}
		finally
		{
			System.setProperty("java.class.path", classPath);
		}
	}

	@Test
	public void loadsFromUrlReadOnly() throws Exception
	{
		File f = sample();
		System.setProperty("jpos.config.populatorFileURL", f.toURI().toURL().toString());
		PropertyFileRegPopulator pop = new PropertyFileRegPopulator();
		pop.load();
		assertEquals(3, byName(pop.getEntries()).size());
		try
		{
			// A populator loaded from a URL has no writable file, so saving must fail, and the
			// exception message has to mention "URL".
			pop.save(pop.getEntries(), new File(tmp.getRoot(), "out.properties").getPath());
			fail("saving entries from a URL must throw");
		}
		catch (Exception expected)
		{
			assertTrue(expected.getMessage().contains("URL"));
		}
	}

	@Test
	public void savesBackToTheSameFileAndReloads() throws Exception
	{
		File f = sample();
		PropertyFileRegPopulator pop = loadConfigured(f);
		pop.save(pop.getEntries());

		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// The saved file begins with a generated "# ####" header, keeps each comment directly
		// above its property, and writes all WN lines after all service lines.
		assertTrue(text.startsWith("# ####"));
		assertTrue(text.contains("# the port" + System.lineSeparator() + "service.POSPrinter.printer.baudRate:int=9600"));
		assertTrue(text.contains("service.POSPrinter.printer.workerClass=com.example.Printer"));
		assertTrue(text.contains("WN.nd77.printer.timeout:long=500"));
		assertTrue(text.indexOf("WN.") > text.lastIndexOf("service."));

		Map<String, JposEntry> reloaded = byName(loadConfigured(f).getEntries());
		assertEquals(3, reloaded.size());
		// Reloading the file proves that the ":int" and ":long" suffixes were written back,
		// because the values come back as Integer and Long.
		assertEquals(Integer.valueOf(9600), reloaded.get("printer").getPropertyValue("baudRate"));
		assertEquals(Long.valueOf(500), reloaded.get("WN.nd77.printer").getPropertyValue("timeout"));
		assertEquals("POSKeyboard", reloaded.get("WN.kb.main").getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME));
	}

	@Test
	public void savesToAnotherFile() throws Exception
	{
		File f = sample();
		File other = new File(tmp.getRoot(), "other.properties");
		PropertyFileRegPopulator pop = loadConfigured(f);
		pop.save(pop.getEntries(), other.getPath());

		PropertyFileRegPopulator copy = new PropertyFileRegPopulator();
		copy.load(other.getPath());
		assertEquals("com.example.Printer", byName(copy.getEntries()).get("printer").getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME));
		// The sample's five lines still being there shows that saving to another path leaves the
		// loaded file untouched.
		assertEquals(5, Files.readAllLines(f.toPath()).size());
	}

	@Test
	public void loadByNameThenSaveIntoThatFile() throws Exception
	{
		File f = sample();
		PropertyFileRegPopulator pop = new PropertyFileRegPopulator();
		pop.load(f.getPath());
		assertNull(pop.getLastLoadException());
		pop.save(pop.getEntries());
		// More than five lines means the save rewrote this file with its header, even though the
		// file was given by path and not through a system property.
		assertTrue(Files.readAllLines(f.toPath()).size() > 5);
		assertEquals(f.getAbsoluteFile().toURI().toURL(), pop.getEntriesURL());
	}

	@Test
	public void loadWithoutFileNameSaysSo()
	{
		PropertyFileRegPopulator pop = new PropertyFileRegPopulator();
		pop.load();
		// The @After cleanup leaves neither property set, so load() has no file to read and
		// records an error instead of throwing.
		assertTrue(pop.getLastLoadException().getMessage().contains("no default filename"));
	}

	@Test
	public void missingFileGivesExceptionAndNoEntries() throws Exception
	{
		PropertyFileRegPopulator pop = new PropertyFileRegPopulator();
		pop.load(sample().getPath());
		// Loading a good file first shows that a failed load discards the entries from the earlier
		// load.
		pop.load(new File(tmp.getRoot(), "missing.properties").getPath());
		assertNotNull(pop.getLastLoadException());
		assertFalse(pop.getEntries().hasMoreElements());
	}

	@Test(expected = Exception.class)
	public void saveBeforeLoadThrows() throws Exception
	{
		new PropertyFileRegPopulator().save(new java.util.Vector().elements());
	}
}
