import java.io.File;
import java.util.Enumeration;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
 * Plays the POS application's part: asks JCL for its entry registry, lists the
 * entries, and with "save" or "save FILE" saves them through the populator.
 */
public class ListEntries
{
	/**
	 * Load failures are not thrown: the populator keeps the last one and the listing still runs
	 * with whatever entries were read.
	 */
	public static void main(String[] args) throws Exception
	{
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		Exception e = registry.getRegPopulator().getLastLoadException();
		if (e != null)
			System.out.println("load error: " + e);
		for (Enumeration entries = registry.getEntries(); entries.hasMoreElements();)
		{
			JposEntry entry = (JposEntry) entries.nextElement();
			System.out.println(entry.getLogicalName());
			for (Enumeration names = entry.getPropertyNames(); names.hasMoreElements();)
			{
				String name = (String) names.nextElement();
				Object value = entry.getPropertyValue(name);
				// The class name shows which type the populator turned each value into.
				System.out.println("  " + name + " = " + value + " (" + value.getClass().getSimpleName() + ")");
			}
		}
		// Any other arguments only list the entries.
		if (args.length == 1 && args[0].equals("save"))
			registry.save();
		else if (args.length == 2 && args[0].equals("save"))
			registry.saveToFile(new File(args[1]));
	}
}
