package com.wn.retail.jpos113base.config.simple.xml;

import jpos.config.simple.xml.JavaxRegPopulator;

/**
 * XML reg populator used by WNSimpleXmlRegPopulator: reads and writes JCL XML
 * files with the JDK's XML (Xerces) parser, through JCL's JavaxRegPopulator.
 */
public class WNXercesRegPopulator extends JavaxRegPopulator
{
} /* end of class WNXercesRegPopulator */
