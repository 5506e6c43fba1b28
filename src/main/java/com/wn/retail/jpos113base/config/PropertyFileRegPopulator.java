/*
 * Loads JavaPOS device entries from a flat key=value text file into SimpleEntry objects and writes
 * them back in the same format. load() takes the file name from the JCL properties. load(String)
 * then reads the lines from a URL, from a local file found directly or under a class-path
 * directory, or from a class-path resource. Each line is parsed with PropertyFileLine, and
 * properties are grouped by logical name into allEntries. save() writes to the name of the last
 * load; it sorts entries and properties, keeps old comment lines above matching keys, and
 * overwrites the file. The fields lastFileName, lastFileNameIsURL and lastFileNameIsRO carry state
 * from load into save, so a load must run before the one-argument save.
 */
package com.wn.retail.jpos113base.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.config.JposEntry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;
import jpos.util.JposProperties;
import jpos.util.tracing.Tracer;
import jpos.util.tracing.TracerFactory;

/**
 * <B>PropertyFileRegPopulator </B> is a JposRegPopulator utility class
 * for <I> reading</I> ( JposRegPopulator.load()) and <I> writing</I>
 * ( JposRegPopulator.save()) JposEntry's in a flat PropertyFile.<BR>
 * <BR>
 * The default file name is <I> defined
 * with the JCL PROPERTY 'jpos.config.populatorFile'</I>
 * (or 'jpos.config.populatorFileURL' for an URL).<BR>
 * The file may contain regular JavaPOS PropertyFile entries:<BR>
 * <PRE>
 *   service.<U>deviceCategory</U>.<U>logicalName</U>.<U>propName</U>[:type]=<U>propValue</U>
 * </PRE>
 * as well as special <I>WN </I>entries, whose logical name is made of
 * the first three parts of the key:<BR>
 * <PRE>
 *   <I>WN.</I><U>x</U>.<U>y</U>.<U>propName</U>=<U>propValue</U>
 * </PRE>
 * Typed values use one of the short types int, long, short, byte, char,
 * bool, double, float or the name of a class with a String constructor.<BR>
 * <BR>
 * To use the PropertyFileRegPopulator without the JPOS framework:
 * <PRE>
 *   PropertyFileRegPopulator pop = new PropertyFileRegPopulator();
 *   pop.load( <I>"filename"</I> );
 *   <B>if( pop.getLastLoadException() != null )</B>
 *       handle exception: could not determine the filename or other problems
 *   Enumeration entries = pop.getEntries();
 * </PRE>
 * Debug output is switched on with Boolean.getBoolean("WNJavaPOSJCL.debug").
 */

public class PropertyFileRegPopulator implements JposRegPopulator
 {
 	// Members -----------------------------------------------------------------
    /** A debug flag which is returned by
     *  Boolean.getBoolean("WNJavaPOSJCL.debug").
     */   
    public static boolean debug = false;
    
    /**
     * Key used in the file for the entry's service-class property: on load an untyped workerClass
     * line becomes the service-class property, and on save the service-class property is written
     * under this key.
     */
    private static final String S_WORKERCLASS = "workerClass";

    /**
     * name of the property added by the PropertyFileRegPopulator to keep the
     * device category of "WN." entries.<BR>
     * On save() it is set from "deviceCategory", on load() it is copied back
     * into "deviceCategory".
     */
    private static final String S_REFENTRYADD = "referenceEntryDevCat";

    /**
     * Service part that marks a non-standard line; such lines are kept only when their lowercase
     * logical name contains one of the specificEntryContains parts.
     */
    private static final String S_WN = "WN";
    /**
     * Prefix of logical names built from WN lines; load, save and sorting use it to tell these
     * entries from regular ones, whose keys start with service.
     */
    private static final String S_WNDOT = "WN.";
    // defaults for missing mandatory properties of "WN." entries
    private static final String S_JPOS_VERSION = "1.5";
	private static final String S_VENDOR_NAME = "Acme Retail"; 
	private static final String S_VENDOR_URL = "http://www.acme-retail.example"; 
	private static final String S_PRODUCT_NAME = "ReferenceEntry"; 
	private static final String S_PRODUCT_DESC = "Reference Entry for regular entries"; 
	private static final String S_PRODUCT_URL = "<none>"; 
	/**
	 * Placeholders for the service and factory class names of WN entries; once filled in on load
	 * they are saved back like any other property.
	 */
	private static final String S_SERVICE = "<none>"; 
	private static final String S_SERVICE_FACTORY = "<none>"; 
	
    /**
     * Optional id from the one-argument constructor; getUniqueId falls back to the class name
     * while it is null.
     */
    private String uniqueId = null;  
     
    /**
     * Error of the latest load, or null after a successful one; the load methods store failures
     * here instead of throwing, so callers must check getLastLoadException.
     */
    private Exception lastLoadException = null;
    
    /**
     * Name used by the last load call and the target of save(Enumeration); it is set before the
     * read is tried, so it holds a name even when that load failed.
     */
    private String lastFileName = null;
    /**
     * Set to true only by load() when the name came from the URL property; it makes load(String)
     * open the name as a URL and makes both save methods refuse.
     */
    private boolean lastFileNameIsURL = false;
    /**
     * Set by load(String) when the name was not found on disk and is read as a class-path
     * resource, for example from inside a JAR; both save methods then refuse.
     */
    private boolean lastFileNameIsRO = false;
    
    /**
     * Entries of the latest load, in order of their first line in the file; cleared at the start
     * of every load(String) and searched by logical name while parsing.
     */
    private Vector allEntries = new Vector();

    // Constructor -----------------------------------------------------------------
    public PropertyFileRegPopulator()
      { trace( "PropertyFileRegPopulator()" + ".<ctor>" );
      }
      
    /**
     * Unlike the no-argument constructor this one does not trace; the tracer field is set in both
     * cases, since instance initializers run before any constructor body.
     */
    public PropertyFileRegPopulator( String uniqueId )
	  { this.uniqueId = uniqueId;
      }
 
    // JCL Interface  -------------------------------------------------------     
    public String getUniqueId()
      { return uniqueId == null ? getClassName() : uniqueId;
      }
      
    /**
     * Serves both as the fallback unique id and as the prefix of error messages printed by save
     * and load.
     */
    public String getClassName()
      { return PropertyFileRegPopulator.class.getName();
      }
      
    /**
    * Saves the <I>current, last loaded / measured </I>information of 
    * all JposEntry in <B>the same file</B> from which they previously were
    * loaded (see <I>load*()</I> methods).<BR> 
    *
    */
    public void save( Enumeration entries )
            throws Exception
      { String err = null;
        
        trace( ".save()"  +  " called"  );

        // The one-argument save can only reuse the name of a previous load; before any load, or if
        // load() found no name, it prints the error and throws.
        if( lastFileName == null 
          )  
          {
          	err = ".save(entries) method "  +  " is not possible, " +
          	                          "since no default filename yet specified for saving!!" ;
          } 
          	
        if( err != null )
          {	
          	System.out.println( "ERROR: in " + getClassName() + err );
          	throw new Exception( err );
          }
        
        // The two-argument save still checks the URL and read-only flags left by that load.
        save( entries, lastFileName );
      }
      
    /**
    * Saves all <I>current, last loaded / measured </I> properties 
    * in <B>all JposEntry</B> into the <B>specified file</B>.
    * see main description for @see #save( Enumeration entries)
    * 
    */
    public void save( Enumeration entries
                    , String fileName
                    )
            throws Exception
      { String err = null;
        // Working copy of the entries, because the enumeration can be walked only once but is
        // needed for both the reference-property pass and the merge.
        Vector V = new Vector();
        
        trace( ".save(" + "entries" + ", " + "fileName=" +  fileName  +  ") called"  );

        // Both checks use the state of the last load, not fileName, so saving under a new name is
        // also refused after a URL or resource load.
        if( lastFileNameIsURL )
          {	
          	err = ".save(entries) method "  +  " is not possible, " +
          	                          "since source of entries are from an URL (usually no entry for the filename define)";
          }		
        else
        if( lastFileNameIsRO )
          {	
          	err = ".save(entries) method "  +  " is not possible (readonly), " +
          	                          "since source of entries are not from a local file system or the source is packed in a JAR or ZIP file";
          }		

          
        if( err != null )
          {	
          	System.out.println( "ERROR: in " + getClassName() + err );
          	throw new Exception( err );
          }

        // Drains the caller's enumeration; the entries are the same objects, so properties added
        // below also appear in the caller's entries.
        while( entries.hasMoreElements() )
          { V.addElement( entries.nextElement() );
          }	
        
    	// keep the deviceCategory of "WN." entries in an extra property
    	for( int i = 0; i < V.size(); i++ )
          { JposEntry E = (JposEntry)V.elementAt( i );
        	// The empty default keeps startsWith from failing on entries without a logical name.
        	String jposOpenName = "";
            if( E.hasPropertyWithName( JposEntry.LOGICAL_NAME_PROP_NAME  ) )
      		  jposOpenName = (String)E.getPropertyValue( JposEntry.LOGICAL_NAME_PROP_NAME );
            
            // For WN entries the device category is kept in an extra referenceEntryDevCat
            // property, which load copies back over the category guessed from the name; an entry
            // that already has this property keeps its value.
            if( jposOpenName.startsWith( S_WNDOT ) )
              { String devCat = null;

                if( E.hasPropertyWithName( JposEntry.DEVICE_CATEGORY_PROP_NAME  ) )
          		  devCat = (String)E.getPropertyValue( JposEntry.DEVICE_CATEGORY_PROP_NAME   );

        	    if( devCat != null )
        	      { if( !E.hasPropertyWithName( S_REFENTRYADD ) 
        	          )
        	          { E.addProperty( S_REFENTRYADD
        	          	             , devCat 
        	          	             );
        	          }
        	      }			
              }	
          }
        
        // Looks the name up as given and under each class-path directory. If it is found, the old
        // lines are read for comment reuse and the file is overwritten at its absolute path.
        // Otherwise a new file is written under fileName with no old lines.
        String resolvedName = getResolvedFileName( fileName );
        String writeFileName = fileName;
        String[] oldPropContent = new String[0];
        
        if( resolvedName != null )
          {	
        	oldPropContent = readFile( resolvedName );
        	writeFileName = resolvedName;
          }	
        	
        // merge properties 
        String[] newPropContent = mergePropFileAndVector( oldPropContent, V );
        
        // A null merge result throws before anything is written, leaving the old file as it was.
        if( newPropContent == null )
          {
          	err = ".save(entries) method "  +  " error in merging " +
          	                          " not possible to get the complete file name on local file system";
          	
          	System.out.println( "ERROR: in " + getClassName() + err );
          	throw new Exception( err );
          }	

        writeFile( writeFileName, newPropContent );
      }

 
    public void load()
      { JposProperties p;
        String s;
        
        trace( ".load()" + " called"  );
               
        // Only a call with no name yet reads the JCL properties; later calls reuse lastFileName,
        // including one set by load(String).
        if( lastFileName == null )
          { // get the default file name for loading from the JCL properties
        	// Reads the properties of the JposServiceLoader manager; callers working without the
        	// framework call load(String) directly.
        	p =  JposServiceLoader.getManager().getProperties();
        	
        	s = JposProperties.JPOS_POPULATOR_FILE_PROP_NAME;
        	// The file property wins when both properties are defined, and choosing it also clears
        	// the URL and read-only flags.
        	if( p.isPropertyDefined( s ) )
        	  { lastFileName = p.getPropertyString( s );

        	    trace( "load: file name of property file is '" + lastFileName + "'" );
                lastFileNameIsURL = false; 	    
        	    lastFileNameIsRO = false; 	    
        	  }
        	else
        	  { s = JposProperties.JPOS_POPULATOR_FILE_URL_PROP_NAME;
            	if( p.isPropertyDefined( s ) )
          	      { lastFileName = p.getPropertyString( s );
          	        lastFileNameIsURL = true; 
        	        trace( "load: file name of property file is an URL:'" + lastFileName + "'" );
          	      }
        	  }    
          }

        // Neither property is defined: the error is stored for getLastLoadException, and
        // allEntries is left as it was.
        if( lastFileName == null )
          {
          	String err = ".load()" + " method "  +  " is not allowed, " +
          	                          "since no default filename for loading is yet specified!!";
          	System.out.println( "ERROR: in " + getClassName() + err );
          	lastLoadException = new Exception( err );
          	return;
          }	
              		
        load( lastFileName );
        trace( ".load()" + " returned"  );
      }
      

    public void load( String fileName )
      { trace( ".load('" + fileName + "') called" );
        // Stored before the read, so a later save() targets this name even if this load fails.
        lastFileName = fileName;
        try
          { allEntries.removeAllElements();
            	
            // Whether the name is a URL comes from the flag set by load(), not from the string
            // itself.
            if( lastFileNameIsURL )
              { // Load URL and convert the stream into a String Array
                URL u = new URL( fileName );
                InputStream is = u.openStream();
            	// URL.openStream supplies the stream, and readFile closes it after reading all
            	// lines.
            	String[] propContent = readFile( is );
                convertPropFileToVector( propContent, allEntries );
                lastLoadException = null;
              }          	
            else
              { // local file, either as given or relative to a CLASSPATH entry
            	// A name not found as a readable file on disk or under a class-path directory
            	// falls through to the class-path resource lookup.
            	String resolvedName = getResolvedFileName( fileName );  
              	if( resolvedName != null )
                  { String[] propContent;
                  	trace( ".load: file found on disk name is '" + resolvedName + "'" );
                  	lastFileNameIsRO = false; 
                    propContent = readFile( resolvedName );
                    convertPropFileToVector( propContent, allEntries );
                    lastLoadException = null;
                  }
                else
                  { InputStream fis;	
                  	// try to open the name as resource from classpath, esp. from JAR files
              	    trace( ".load: file NOT found on disk , trying to load from CLASSPATH/SystemResource" );
            	    // Marked read-only before the lookup, so save is refused afterwards even when
            	    // the resource is missing and this load fails.
            	    lastFileNameIsRO = true;
              	    // Returns null when no resource of that name exists; readFile(InputStream)
              	    // turns this into an exception, which is caught below.
              	    fis = ClassLoader.getSystemResourceAsStream( fileName );
            	    
            	    String[] propContent = readFile( fis );
                    convertPropFileToVector( propContent, allEntries );
                    lastLoadException = null;
              	  }	
              }	
          }
        catch( Exception e )
          { lastLoadException = e;
            // Any failure, such as a malformed URL, a missing resource or an I/O error, is traced
            // and kept rather than thrown; allEntries was cleared first, so a failed read leaves
            // no entries.
            trace( "Error loading propertyfiled JposEntry file: " + "Exception.message="
            		    + e.getMessage() 
            		   );
            if( debug )
              { e.printStackTrace( System.out );
              }	
          }
        
        trace( ".load" + "('" + fileName + "') returned" + ( lastLoadException == null ? "" : ", error:" + lastLoadException.getMessage() ));
      }	  

    public Exception getLastLoadException()
      { return lastLoadException;
      }
      
    /**
    * Returns the URL for the last used file name, where <I>file</I> is used
    * as the protocol identifier
    * <PRE>
    *****************************************************************
    (e.g. <I>file://localhost/d:\sample.txt</I>)
    *****************************************************************
    </PRE>
    *   
    */
    public URL getEntriesURL()
      { URL url = null;
    
      	trace( "PropertyFileRegPopulator.getEntriesURL() called" );
      	 
        // Without a previous load or a name from load() there is nothing to point to, and null is
        // returned.
        if( lastFileName == null )
          { trace( "Error creating URL:" 	
        			 + " error , a file name is not yet defined!"
        		   );
            return null;
          }	
        // The URL uses the file protocol, an empty host and the absolute local path of
        // lastFileName; if construction fails, the error is traced and null is returned.
        try
		  { File f = new File( lastFileName );
		      // the first param, "file", is the protocol identifier
	          url = new URL( "file", "", f.getAbsolutePath() );
		  }
	    catch( Exception e )
		  { trace( "Error creating URL: " 	
					 + "Exception.message=" + e.getMessage() 
				   );
		  }		
      		
      	return url;
      }

    /**
    * Returns a reference to the ALL entries that have been loaded
    * by the latest reloaded file.<BR>
    * 
    * @see #getLastLoadException 
    */
    public Enumeration getEntries()
      { return allEntries.elements();
      }
 
  	/**
  	 * Reports a single populator that does not combine others.
  	 */
  	public boolean isComposite()
      { return false;
      }
 
    public String getName()
	  { return "JCL Property File Entries Populator, " + "(C) by Acme Retail (2003) " ;
	  }
	  
     //  FILESYSTEM ACCESS  ------------------------------------------------------- 
	  
    
    private String[] readFile( String fileName ) 
    		throws Exception
      { Vector v = new Vector();
    
    	trace( "PropertyFileRegPopulator.readFile('" + fileName + "') called" );
      
	    // FileReader decodes with the platform default charset. Each line is kept without its
	    // terminator, and an empty file yields an empty array.
	    BufferedReader in = 
				new BufferedReader(
					new FileReader( fileName )
					);

	    String l;			
		do
		  { l = in.readLine(); 
		    if(l != null)
		      { v.addElement( l );
		      }
		  } while(l != null); 

	    in.close();

	    String[] arr = new String[ v.size() ];
        v.copyInto( arr );
      	
      	trace( "PropertyFileRegPopulator.readFile('" + fileName + "') returns" +
			   " (" +  arr.length  +  " lines)" );
			   
	    return arr;
      }
	  
    private String[] readFile( InputStream fis ) 
    		throws Exception
      { Vector v = new Vector();
    
    	trace( "PropertyFileRegPopulator.readFile(" + "fis" + ")"  +  " called" );
    	
    	// A null stream, as from a missing class-path resource, is reported here as a descriptive
    	// exception instead of failing later with a NullPointerException.
    	if( fis == null 
          )  
          {
          	throw new Exception( "PropertyFileRegPopulator.readFile(" + "fis" + ")"  +  " ERROR: " +
                        " "  +  " InputStream "  +  " is not valid (null)"
                        );
          }		 
          
	    BufferedReader in = new BufferedReader( 
				new InputStreamReader( fis ) 
					);

	    String l;			
		do
		  { l = in.readLine(); 
		    if(l != null)
		      { v.addElement( l );
		      }
		  } while(l != null); 

	    // Closing the reader also closes the stream that was passed in.
	    in.close();

	    String[] arr = new String[ v.size() ];
        v.copyInto( arr );
      	
      	trace( "PropertyFileRegPopulator.readFile(" + "fis" + ")"  + " returns"  +
			   " (" +  arr.length  +  " lines)" );
 			   
	    return arr;
      }
	  
    /**
     * Returns the absolute path of the first readable regular file found, trying the name as given
     * and then joined to each class-path element, or null if none is found.
     */
    private String getResolvedFileName( String fileName )
      { String classpath, pathSeparator;
        String path, fileName1;
        StringTokenizer st;
        File f = new File( fileName );
        String s;


        // check the name as given
        if( f.isFile() && f.canRead() )
          { s = f.getAbsolutePath();
            trace( "getResolvedFileName()" +  " returns" + " '" +  s  +  "'" );
            return s;
          }	

      	// then look relative to each CLASSPATH entry
    	classpath = System.getProperty( "java.class.path" );
    	pathSeparator = System.getProperty( "path.separator" );
		st = new StringTokenizer( classpath, pathSeparator, false );
		
        while( st.hasMoreTokens() )
          { path = st.nextToken().trim();	

        	// An element made only of blanks would otherwise become "/name" at the file-system
        	// root.
        	if( path.equals( "" ) )
        	  continue;
        	  
        	fileName1 = path + "/" + fileName;
        	
            // check path
            f = new File( fileName1 );
            if( f.isFile() && f.canRead() )
              { s = f.getAbsolutePath();
                trace( "getResolvedFileName()" + " returns" + " '" + s + "'" );
                return s;
              }	
        	
          }

        trace( "getResolvedFileName()" + " returns" + " null" );
        
        return null;	
      }

      
	// AUXILIARY METHODS -------------------------------------------------------
	
	private Tracer tracer = TracerFactory.getInstance().createTracer("PropertyFileRegPopulator");    
    
    /**
     * Reads the system property once, when the class is loaded; if a security manager forbids
     * this, debug stays false.
     */
    static
	  { try
	      { debug = Boolean.getBoolean( "WNJavaPOSJCL.debug" );
	      }
		catch( SecurityException se )
		  { // ignore  
		  }  
	  }
	  
	/**
	 * Parallel arrays: index k pairs a short type name with its wrapper class. Load uses them to
	 * expand the type and save uses them to shorten it, so both arrays must keep the same length
	 * and order.
	 */
	private final static String[] entryTypesShort      =         // String versions of short Types
		{ "int"  , "long"  , "short"  , "byte"  , "char"     , "bool"   , "double"  , "float"   };
	private final static String[] entryTypesLong      =          // String versions of real classnames
		{ "java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte"
		, "java.lang.Character", "java.lang.Boolean", "java.lang.Double", "java.lang.Float", 
		};
		
	/**
	 * Parallel to specificEntryContainsClass and searched in order, with the first part found in
	 * the lowercase logical name deciding the category; for example, a name containing both
	 * scanner and kb gets Scanner.
	 */
	private final static String[] specificEntryContains =   // parts of "WN." entry names used to guess the device category
		{ "nd77"       , "axiohm"       , "linedisplay", "scanner"       , "kb"       , "scale"       , "keytranslation", "cashdrawer"  };
	private final static String[] specificEntryContainsClass =   // the device category for each of the name parts above
		{ "POSPrinter" , "POSPrinter"   , "LineDisplay", "Scanner"       , "POSKeyboard", "Scale"       , "POSKeyboard"   , "CashDrawer"   };

	/**
	 * One parsed line of the file. The constructor sets isEmpty, isComment or a non-zero
	 * errorCode, and leaves the later fields empty when parsing stops early.
	 */
	class PropertyFileLine
	  { 
	  	String service = "";
		String jposClass = "";
		String openName = "";
		String propName = "";
	    String propType = "";
	    String propValue = "";
		boolean isEmpty   = false;
		boolean isComment = false;
		boolean isRegularJposEntry = false;
		/**
		 * 1 means the line has no '='; 10, 11 and 12 mean the key has fewer than four
		 * dot-separated parts; 20 means the property name itself contains a dot.
		 */
		int errorCode = 0;
		String wholeLine;
		
		PropertyFileLine( String line )
		  { wholeLine = line;
		  	if( wholeLine.trim().equals( "" ) 
		  	  )  
		  	  {
		  	  	isEmpty = true;
		  	  	return;
		  	  }	
		  	// Only blanks and tabs may come before '#'; a '#' after other text does not make a
		  	// comment.
		  	for( int i=0; i< line.length(); i++ )
		  	  { char c = line.charAt( i );
		  	  	if( c == '#' ) 
		  	  	  { isComment = true;
		  	  	    return;
		  	  	  }	
		  	  	if( c != ' ' && c != '\t' )
		  	  	  break;  
		  	  } 
		  	// Splits at the first '=', so a value may contain more '=' characters; the key is
		  	// trimmed, but the value keeps its blanks.
		  	int pos = line.indexOf( '=' );
		  	if( pos < 0 )
		  	  { errorCode = 1;	
		  	  	return;
		  	  }	
		    String firstHalf = line.substring( 0, pos ).trim();
		    String secondHalf = line.substring( pos + 1 );
		    propValue = secondHalf;
		    
		    // The type is everything after the first ':' of the key; for example, key
		    // "service.Scanner.S1.port:int" gives type "int" and key "service.Scanner.S1.port".
		    int posDoublePoint = firstHalf.indexOf( ':' );
		    if( posDoublePoint >= 0 ) 
		      { propType = firstHalf.substring( posDoublePoint + 1 );
		        firstHalf = firstHalf.substring( 0, posDoublePoint );
		      }  
		    // Continuing that example, the three dots split the key into service "service",
		    // jposClass "Scanner", openName "S1" and propName "port".
		    pos = firstHalf.indexOf( '.');
		    if( pos < 0 )
		  	  { errorCode = 10;	
		  	  	return;
		  	  }	
		    service = firstHalf.substring( 0, pos );
		    if( service.equals( "service" ) 
		      )  
		      {
		      	// Any other first part, such as WN, is kept for convertPropFileToVector to decide
		      	// on.
		      	isRegularJposEntry = true;
		      }	
		    
			firstHalf = firstHalf.substring( pos + 1 );
			pos = firstHalf.indexOf( '.');
		    if( pos < 0 )
		  	  { errorCode = 11;	
		  	  	return;
		  	  }	
		    jposClass = firstHalf.substring( 0, pos );
			
		    firstHalf = firstHalf.substring( pos + 1 );
			pos = firstHalf.indexOf( '.');
		    if( pos < 0 )
		  	  { errorCode = 12;
		  	  	return;
		  	  }	
		    openName = firstHalf.substring( 0, pos );

			firstHalf = firstHalf.substring( pos + 1 );
			pos = firstHalf.indexOf( '.');
		    if( pos >= 0 )
		  	  { errorCode = 20;
		  	  	return;
		  	  }	
		    propName = firstHalf;
		    
		  }	
		  
		public String toString()
		  { if( isEmpty
			  )  
			  {
			  	return "PropertyFileLine" + "[" + "empty" + "]";
			  }	
			if( isComment )
			  {
			  	return "PropertyFileLine" + "[" + "comment" + "=" + "'" + wholeLine + "'" + "]";
			  }	
		  	return "PropertyFileLine" + ":["
		  	      + (errorCode >	0 ? "error=" + errorCode + ", " : "")
		  		  + "regular=" + isRegularJposEntry + ", "
				  + "service=" + "'" + service + "'"  + ", "
				  + "jposClass=" + "=" + "'" + jposClass + "'"   + ", "
				  + "openName=" + "'" + openName + "'"  + ", "
				  + "propName=" + "'" + propName + "'"   + ", "
				  + "propValue=" + "'" + propValue + "'"   + ", "
				  + "propType=" + "'" + propType + "'" 
				  + "]" ;
		  } 
	  
	  }
	  
	/**
	 * Builds entries from the lines in two passes. First, each line's property is added to the
	 * entry with its logical name, and the entry is created the first time that name appears. Then
	 * WN entries get their saved device category back and defaults for any missing mandatory
	 * properties.
	 */
	private void convertPropFileToVector( String[] in, Vector out )
	  { PropertyFileLine P;

	    for( int i=0; i<in.length; i++ )
	      { P = new PropertyFileLine( in[ i ] );
	    
	  		if( P.isEmpty
			  )  
			{
			 	continue; // ignore empty lines
			}	
			if( P.isComment )
			  { continue; // ignore comment lines
			  }	

			// Lines with a parse error are traced with their 1-based line number and skipped, and
			// processing goes on with the next line.
			if( P.errorCode != 0 )
			  {	
				// ignore wrong lines
		        trace( "property file line #" + ( i + 1 )  + ":" + 
					              "error " + P.errorCode + 
					              ", " +   
					              "line'" + P.wholeLine  +  "', " + "ignored." );
				continue;
			  }	
			  
			if( !P.isRegularJposEntry
			 )  
		      {
		      	// "WN." entries: the logical name is made of the first three parts,
		      	// the deviceCategory is guessed from the name
		        boolean found = false;
		      	// Example: "WN.nd77.p1.baudRate=9600" gives logical name "WN.nd77.p1" and, because
		      	// the lowercase name contains "nd77", the device category POSPrinter.
		      	if( P.service.equals( S_WN ) 
		      	  )  
		      	  {
		      	  	P.openName = P.service  +  "." + P.jposClass + "." + P.openName ;
		      	  	P.jposClass = "";
		      	  	for( int k=0; k < specificEntryContains.length; k++ )
		      	  	  {
		      	  	  	String s = P.openName.toLowerCase();
		      	  	  	if( s.indexOf( specificEntryContains[ k ] )	>= 0 )	
		      	  	  	  {
		      	  	  	  	P.jposClass = specificEntryContainsClass[ k ];
		      	  	  	  	found = true;
		      	  	  	  	break;
		      	  	  	  }	
		      	  	  }
		      	  }
		      	// Lines whose service part is neither service nor WN are dropped, and so are WN
		      	// lines whose name contains none of the known parts.
		      	if( !found )	  
		      	 {	
			        trace( "property file line #" + ( i + 1 )  + ":" + 
						              "non regular entry (unconvertible), "  +   
						              "line'" + P.wholeLine  +  "', " + "ignored." );
					continue;
		      	 }	 
		      }
			  
	        // does this service entry already exist?
	        JposEntry e = findJposEntryByName(  P.openName  );
	        if( e == null 
	         )  
	          { // create a new JposEntry
	          	e = new SimpleEntry();
	            e.addProperty( JposEntry.LOGICAL_NAME_PROP_NAME, P.openName );
	          	e.addProperty( JposEntry.DEVICE_CATEGORY_PROP_NAME, P.jposClass );
	          	
				allEntries.addElement( e );
	          }	
	          
	        // Typed example: ":int" with value "3" maps int to java.lang.Integer and calls its
	        // String constructor, storing Integer 3. A full class name is used as given, and must
	        // have a public one-argument String constructor.
	        if( P.propType.length() != 0 )
	          { String type = P.propType;
	          	Object o;
	          	for( int k=0; k < entryTypesShort.length; k++ )
	          	  {	
	          	  	if( type.equals( entryTypesShort[ k ]) 
	          	  	  )  
	          	  	  {
	          	  	  	type = entryTypesLong[ k ];
	          	  	  	break;
	          	  	  }	
	          	  }
	          	try
			      { Class theClass = Class.forName( type );
			        boolean isChar = theClass == Character.class;  // Character has only <ctor>(char)
			        Class[] argsClass = { isChar ? char.class : String.class };
				    Constructor oneArgCtor =
        		  			theClass.getConstructor( argsClass );  // Find the new xxx( String ), or Character( char )
        		  			
				    // For Character only the first char of the value is used; an empty value
				    // throws, and the catch drops the line.
				    Object[] args = { isChar ? Character.valueOf( P.propValue.charAt( 0 ) ) : P.propValue };
				    o = oneArgCtor.newInstance( args ); 
				    
				    
			        e.addProperty( P.propName, o );
				  }	
				catch( Exception exc )
				  { trace( "property file line #" + ( i + 1 )  + ":" + 
					                    "ERROR class '" + type + "' could not be created (" +
					                    " does not exist or has no <ctor>(String), ignored (line='" + P.wholeLine  +  "'" +  
					                    ", exception=" + exc.getMessage() +  ")" 
					                   );
					continue;
				  }
	          }
	          
	        else
	          { if( P.propName.equals( S_WORKERCLASS  	) 
	        	  )  
	        	  {
	        	  	// "workerClass" is stored as "serviceClass"
	        	  	e.addProperty( JposEntry.SERVICE_CLASS_PROP_NAME, P.propValue );
	        	  }	
	        	else
	        	  { e.addProperty( P.propName, P.propValue);
	        	  }	
	          }		
	      }  

	  	// Runs after all lines are read, so it sees every property of an entry whatever order its
	  	// lines came in.
	  	for( int i = 0; i < allEntries.size(); i++ )
          { JposEntry E = (JposEntry)allEntries.elementAt( i );
        	String jposOpenName = "";
            if( E.hasPropertyWithName( JposEntry.LOGICAL_NAME_PROP_NAME  ) )
      		  jposOpenName = (String)E.getPropertyValue( JposEntry.LOGICAL_NAME_PROP_NAME );
            
            if( jposOpenName.startsWith( S_WNDOT ) )
              { String devCat = null;

                // The referenceEntryDevCat value written by save replaces the category guessed
                // from the name.
                if( E.hasPropertyWithName( S_REFENTRYADD ) )
          		  devCat = (String)E.getPropertyValue( S_REFENTRYADD );

        	    if( devCat != null 
        	      )
                  { if( !E.hasPropertyWithName( JposEntry.DEVICE_CATEGORY_PROP_NAME ) 
        	          )
        	          { E.addProperty( JposEntry.DEVICE_CATEGORY_PROP_NAME
        	          	             , devCat 
        	          	             );
        	          }
        	        else
        	          { E.modifyPropertyValue( JposEntry.DEVICE_CATEGORY_PROP_NAME 
        	                                 , devCat 
        	                                 );
        	          }	
        	      }			
        	          
        	    // add missing mandatory properties
        	    if( !E.hasPropertyWithName(	JposEntry.JPOS_VERSION_PROP_NAME ) )
        	      E.addProperty( JposEntry.JPOS_VERSION_PROP_NAME , S_JPOS_VERSION );
        	  
        	    if( !E.hasPropertyWithName(	JposEntry.VENDOR_NAME_PROP_NAME  ) )
        	      E.addProperty( JposEntry.VENDOR_NAME_PROP_NAME  , S_VENDOR_NAME );
        	  
        	    if( !E.hasPropertyWithName(	JposEntry.VENDOR_URL_PROP_NAME  	) )
        	      E.addProperty( JposEntry.VENDOR_URL_PROP_NAME   , S_VENDOR_URL  );
        	  
        	    if( !E.hasPropertyWithName(	JposEntry.PRODUCT_NAME_PROP_NAME  ) )
        	      E.addProperty( JposEntry.PRODUCT_NAME_PROP_NAME  , S_PRODUCT_NAME  );
        	  
        	    if( !E.hasPropertyWithName(	JposEntry.PRODUCT_DESCRIPTION_PROP_NAME  ) )
        	      E.addProperty( JposEntry.PRODUCT_DESCRIPTION_PROP_NAME  , S_PRODUCT_DESC  );
        	  
        	    if( !E.hasPropertyWithName(	JposEntry.PRODUCT_URL_PROP_NAME  ) )
        	      E.addProperty( JposEntry.PRODUCT_URL_PROP_NAME  , S_PRODUCT_URL  );
        	  
        	    if( !E.hasPropertyWithName(	JposEntry.SI_FACTORY_CLASS_PROP_NAME  ) )
        	      E.addProperty( JposEntry.SI_FACTORY_CLASS_PROP_NAME  , S_SERVICE_FACTORY  );
        	  
        	    if( !E.hasPropertyWithName(	JposEntry.SERVICE_CLASS_PROP_NAME  	) )
        	      E.addProperty( JposEntry.SERVICE_CLASS_PROP_NAME  	, S_SERVICE  );
              }			
	      }	        
	  }
	  
    /**
     * Produces the full new file content. It starts with a header, then writes one line for each
     * property of each sorted entry, except the logical name and the category. Each line is
     * preceded by the comment block that stood above the same key in the old file.
     */
    private String[] mergePropFileAndVector( String[] oldPropContent, Vector jposEntries )
      { Vector v = new Vector();
        
        trace( "mergePropFileAndVector" + "(" 
        		+ jposEntries.size() +  " JposEntries), " +
        		"oldPropContent " + oldPropContent.length + " lines" );
      	
        // take vector as array
      	JposEntry[] e_arr = new JposEntry[ jposEntries.size() ] ;
      	jposEntries.copyInto( e_arr );
      	// sort the entries by device category and logical name
      	//    ( the WN entries come last )
        sortJposEntries( e_arr );
  
    	// generate the new property file
      	v.addElement( "# ###########################################################" );
        v.addElement( "# JavaPOS PropertyFile Configuration File" );
        v.addElement( "# Created with Populator: " + this.getClass().getName() );
        // The header is regenerated with the current date on each save, so the file changes even
        // when no entry did.
        v.addElement( "# Date  : " + new Date().toString() );
        v.addElement( "# Author: jdoe/Acme Retail" );
    	v.addElement( "# ###########################################################" );
    	v.addElement( "" );

        // now insert all elements
      	for( JposEntry e: e_arr )
      	  { int max,i;
      	    String[] Names;
      		// Relies on getPropertyNames yielding exactly getPropertyCount names to fill the
      		// array.
      		max = e.getPropertyCount();
      		Names = new String[ max ];
    	    Enumeration en = e.getPropertyNames();
    	    i = 0;
    	    while( en.hasMoreElements() )
      	      { Names[ i ] = (String)en.nextElement();
      	        i++;
      	      }	
      	      
      	    sortPropertyNames( Names );
      	    
            // Placeholder text used in keys when an entry lacks a category or a logical name.
            String jposClassName = "UNKNOWN"; 
            if( e.hasPropertyWithName( JposEntry.DEVICE_CATEGORY_PROP_NAME  ) )
      		  jposClassName = (String)e.getPropertyValue( JposEntry.DEVICE_CATEGORY_PROP_NAME   );
            String jposOpenName = "UNKNOWNOPENNAME"; 
            if( e.hasPropertyWithName( JposEntry.LOGICAL_NAME_PROP_NAME  ) )
      		  jposOpenName = (String)e.getPropertyValue( JposEntry.LOGICAL_NAME_PROP_NAME );


        for( int p=0; p < Names.length; p++ )
            { String theName = Names[ p ];
              // logicalName and deviceCategory are part of the key of each line
              if( theName.equals( JposEntry.LOGICAL_NAME_PROP_NAME   ) 
                 || theName.equals( JposEntry.DEVICE_CATEGORY_PROP_NAME  ) 
        	  )  
        	  {
				continue;
			  }	
			
            if( theName.equals( JposEntry.SERVICE_CLASS_PROP_NAME ) 
              )  
              { // "serviceClass" is written as "workerClass"
          	    theName = S_WORKERCLASS;
              }	
              
            Object o = null;
        	// Names come from the entry itself, so this branch runs only if the entry lists a name
        	// it does not hold; the value is then written as a literal marker.
        	if( !e.hasPropertyWithName( Names[ p ] ) 
        	  )  
        	  {
        		trace( "PropertyFileRegPopulator.mergePropFileAndVector()" + ": " 
    					 + "Entry "  +  "'" + jposOpenName + "'"   +  " has no property "  +  "'" + Names[ p ] + "'" +  
    					 ", but should have " + 
    					 "INTERNAL ERROR in JposEntry!!" ) ;
        	    o = "<not found>";
        	  }	 
        	else
        	  o = e.getPropertyValue( Names[ p ] );
        	
        	String line = "";
        	// Example: Integer 3 in property port of regular entry S1 with category Scanner
        	// becomes "service.Scanner.S1.port:int=3". A class outside the table keeps its full
        	// name, which load resolves with Class.forName.
        	if( !(o instanceof String) )
              { // convert non strings to <type> property"
                String className = o.getClass().getName();
        	    for( int k=0; k < entryTypesLong.length; k++ )
        	      { if( className.equals( entryTypesLong[ k ] ) )
        	      	  { className = entryTypesShort[ k ];
        	      	    break;
        	      	  }  
        	      }	
	            // WN entries write their logical name alone, since it already holds three key
	            // parts, so reloading splits the key the same way.
	            line = ( jposOpenName.startsWith( S_WNDOT ) ? "" : "service" + "." + jposClassName + "." )
	            		+ jposOpenName
	            		+ "." + theName
	            		  + ":" + className
	            		  + "=" + o.toString();
        	  }
        	else
        	  { String val = (String) o;
        	    if( jposOpenName.startsWith( S_WNDOT ) )
        	      { line = jposOpenName
        		     + "." + theName
        		     + "=" + val;
        	      }
        	   else
        	     {	
	              line = "service" + "." + jposClassName
        	            		+ "." + jposOpenName
	            		        + "." + theName
	            		        + "=" + val;
  	              }	 	     
        	  }

        	// search comment lines before this entry in the ".oldPropContent" file
        	int commentBegin = -1, commentEnd = -1;
        	// Only the text before '=' is compared, type suffix included, so a new value keeps the
        	// old comment block, while a new type or name loses it.
        	int equalPOS = line.indexOf( '=' );
        	if( equalPOS > 0 )
        	  { String refLine = line.substring( 0, equalPOS );
                // Walks the old lines, tracking the latest run of comment and blank lines; the
                // first old line with the same key has that run copied in before the new line.
                for( int n=0; n < oldPropContent.length; n++ )
                  { if( isCommentOrEmptyLine( oldPropContent[ n ] ) )
                  	  { if( commentBegin < 0 )
                  	      commentBegin = n;
                  	    commentEnd = n;    
                  	  }	
                  	else
                  	  { equalPOS = oldPropContent[ n ].indexOf( '=' );
                  	  	if( equalPOS > 0 )
                  	  	  { String S = oldPropContent[ n ].substring( 0, equalPOS );
                  	  	  	if( refLine.equals( S ) )
                  	  	  	  { // found: copy the comment lines preceding the old line
                  	  	  	    if( commentBegin >= 0 )
                  	  	  	      { for( int m = commentBegin; m <= commentEnd; m++ )
                  	  	  	          v.addElement( oldPropContent[ m ] );
                  	  	  	      }	
                  	  	  	    break;
                  	  	  	  }	
                  	  	  }	
                  	  	// Reset after every data line, so only comments directly above the
                  	  	// matching key are carried over.
                  	  	commentBegin = -1; // a non matching line ends the comment block
                  	  }		
                  }	
              }
              
            v.addElement( line  );

    	  }	
      }		    
        
    String[] arr = new String[ v.size() ];
    v.copyInto( arr );
    return arr;
    }
      
	/**
	 * FileWriter replaces any existing content. Lines end with the platform line separator from
	 * newLine(), and the platform default charset is used.
	 */
	private void writeFile( String fileName, String[] content )
      		throws Exception
      {
      	trace( "writeFile(" +  "fileName=" + "'" +  fileName  + ", " + content.length  +  " lines)" );
 
      	BufferedWriter out =
    		new BufferedWriter(
    				new FileWriter( fileName )
    			);
    			
        // write all lines
      	for( int i=0; i< content.length; i++ )
          { out.write( content[ i ], 0, content[ i ].length() );
    	    out.newLine();
          }	

    	out.close();
    	trace( "writeFile()"  +  " returns"  );
      }

    /**
     * Linear search by getLogicalName that returns the index, or -1 when no entry matches.
     */
    private int findJposEntryIndexByName( String logicalName )
      { int max = allEntries.size(); 
        for( int i=0; i<max; i++ )
          { JposEntry e = (JposEntry)allEntries.elementAt( i );
            if( e.getLogicalName().equals(logicalName) )
              { return i;	
              }	
          }	
        return -1;  
      }
      
    /**
     * Same search but returns the entry or null; convertPropFileToVector calls it for every parsed
     * line to group properties under one entry.
     */
    private JposEntry findJposEntryByName( String logicalName )
      { int max = allEntries.size(); 
        for( int i=0; i<max; i++ )
          { JposEntry e = (JposEntry)allEntries.elementAt( i );
            if( e.getLogicalName().equals(logicalName) )
              { return e;
              }	
          }	
        return null;  
      }

    /**
     * Moves the known property names that are present to the front in the order of the order
     * array, by swapping each one into slot next. It then bubble-sorts the remaining names with
     * the case-sensitive String.compareTo, so uppercase sorts before lowercase.
     */
    private void sortPropertyNames( String[] names )
      { String[] order =
      		  { JposEntry.LOGICAL_NAME_PROP_NAME
  	    	  , JposEntry.DEVICE_CATEGORY_PROP_NAME
  	    	  , JposEntry.SERVICE_CLASS_PROP_NAME
  	          , JposEntry.SI_FACTORY_CLASS_PROP_NAME

        	  , JposEntry.JPOS_VERSION_PROP_NAME 
        	  , JposEntry.VENDOR_NAME_PROP_NAME  
        	  , JposEntry.VENDOR_URL_PROP_NAME   
        	  
        	  , JposEntry.PRODUCT_NAME_PROP_NAME 
        	  , JposEntry.PRODUCT_DESCRIPTION_PROP_NAME  
        	  , JposEntry.PRODUCT_URL_PROP_NAME
        	  };	
        int next = 0;	      

        // first the well known properties in the given order
        for( int i=0; i < order.length; i++ ) 
          { 
            // Example: for {"x", category, "a", logical} the logical name swaps from slot 3 into
            // slot 0, giving {logical, category, "a", "x"}. The category then swaps with itself
            // into slot 1, and the tail {"a", "x"} is already sorted.
            for( int j=0; j < names.length; j++ )
              { if( names[ j ].equals( order[ i ] ) 
                  )  
                  { String s = names[ next ];
                  	names[ next ] = names[ j ];
                  	names[ j ] = s;
                  	next++;
                  	break;
                  }	
              }	
          }
          
        // then the rest alphabetically
        boolean continueSort = true;
        // Repeats passes until one makes no swap; when no names follow next, the inner loop does
        // not run.
        while( continueSort )
          { continueSort = false;
            for( int i=next; i < names.length -1; i++ ) 
              { 
                if( names[ i ].compareTo( names[ i+1 ] ) > 0 
                  )  
                  {
                  	// swap the elements
                  	String s = names[ i ];
                  	names[ i ] = names[ i + 1 ];
                  	names[ i + 1 ] = s;
                  	continueSort = true;
                  }	
              }	
          }
      }
  
    /**
     * Bubble sort on a derived key. Regular entries use "AAA." plus category, a dot and logical
     * name, while WN entries use their logical name. Because 'A' sorts before 'W', all regular
     * entries come first, grouped by category.
     */
    private void sortJposEntries( JposEntry[] E )
      { trace( "sortJposEntries()"    );

      
        boolean continueSort = true;
        String S_LOG = JposEntry.LOGICAL_NAME_PROP_NAME;
        String S_CAT = JposEntry.DEVICE_CATEGORY_PROP_NAME;
        
        while( continueSort )
          { continueSort = false;
            for( int i=0; i < E.length - 1; i++ ) 
              { JposEntry e_i = E[ i ];
                String names_i = "";
                if( e_i.hasPropertyWithName( S_LOG )
                  )  
                  {
              	    names_i = (String)E[ i ].getPropertyValue( S_LOG );
                  }	
                  
                if( !names_i.startsWith( S_WNDOT )
                  )  
                  { String s = "";
        	        if( e_i.hasPropertyWithName( S_CAT )
        	          )  
        	          {
        	      	    s = (String)e_i.getPropertyValue( S_CAT );
        	          }	
                    names_i = "AAA." + s + "." + names_i;
              	  }

                JposEntry e_i1 = E[ i+1 ];
              	String names_i1 = "";
                if( e_i1.hasPropertyWithName( S_LOG )
                  )  
                  {
              	    names_i1 = (String)e_i1.getPropertyValue( S_LOG );
                  }	

                if( !names_i1.startsWith( S_WNDOT )
                  )  
                  { String s = "";
        	        if( e_i1.hasPropertyWithName( S_CAT )
        	          )  
        	          {
        	      	    s = (String)e_i1.getPropertyValue( S_CAT );
        	          }	
                    names_i1 = "AAA." + s + "." + names_i1;
              	  }
           
                // Example: "AAA.Scale.B" sorts before "AAA.Scanner.S1", since 'l' comes before
                // 'n', and both sort before "WN.nd77.p1".
                if( names_i.compareTo( names_i1 ) > 0 
                  )  
                  {
                  	// swap the elements
                  	JposEntry E1 = E[ i ];
                  	E[ i ] = E[ i + 1 ];
                  	E[ i + 1 ] = E1;
                  	continueSort = true;
                  }	
              }	
          }
      }

    /**
     * Same rule as PropertyFileLine: a '#' after only blanks and tabs marks a comment. An empty or
     * all-blank line also counts, so blank lines join the comment block above a key.
     */
    private static boolean isCommentOrEmptyLine( String l )
      { for( int i=0; i < l.length(); i++ )
      	  { char c = l.charAt( i );
      	    if( c == '#' )  
      	      return true;
      	    if( c != ' ' && c != '\t' )
      	      return false;  
      	  }	
      	  
      	// empty or blank line
      	return true;
      }
      	
    /**
     * Every message goes to the tracer; with debug set it is also printed to standard output with
     * a fixed prefix.
     */
    private void trace( String s )
      { tracer.println( s );

    	if( debug )
    	  { System.out.println( "WNJavaPOSJCL.debug(PropFilePop):" + s );
    	  }	
      	
      }	  

 }
