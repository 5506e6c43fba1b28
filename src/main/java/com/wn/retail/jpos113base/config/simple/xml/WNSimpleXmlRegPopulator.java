/*
 * Supplies a JavaPOS registry populator whose load, save and lookup calls are each forwarded
 * unchanged to one WNXercesRegPopulator created with the object, so reading and writing the XML
 * entries happens there; this class adds only its identity strings.
 */
package com.wn.retail.jpos113base.config.simple.xml;

import java.net.URL;
import java.util.Enumeration;

import jpos.config.simple.AbstractRegPopulator;
import jpos.config.simple.xml.XmlRegPopulator;

/**
 * RegPopulator using Wincor Nixdorf Xerces Parser as internal XML parser.
 */
public class WNSimpleXmlRegPopulator extends AbstractRegPopulator
{
	public WNSimpleXmlRegPopulator()
	{
		// Without an id, the class's fully qualified name becomes the unique id passed to the base
		// class.
		super(WNSimpleXmlRegPopulator.class.getName());
	}

	public WNSimpleXmlRegPopulator(String uniqueId)
	{
		super(uniqueId);
	}

	public String getName()
	{
		return "Wincor Nixdorf XML Reg populator - part of WNJavaPOS1.7";
	}

	public String getClassName()
	{
		// Reports this wrapper's class name rather than the delegate's.
		return WNSimpleXmlRegPopulator.class.getName();
	}

	public void save(Enumeration entries)
			throws Exception
	{
		regPopulator.save(entries);
	}

	public void save(Enumeration e, String name)
			throws Exception
	{
		regPopulator.save(e, name);
	}

	public void load()
	{
		regPopulator.load();
	}

	public void load(String name)
	{
		regPopulator.load(name);
	}

	public Enumeration getEntries()
	{
		return regPopulator.getEntries();
	}

	public URL getEntriesURL()
	{
		return regPopulator.getEntriesURL();
	}

	public Exception getLastLoadException()
	{
		return regPopulator.getLastLoadException();
	}

	/** Delegate to the underlying XML reg parser. */
	private XmlRegPopulator regPopulator = new WNXercesRegPopulator();
} /* end of class WNSimpleXmlRegPopulator */
