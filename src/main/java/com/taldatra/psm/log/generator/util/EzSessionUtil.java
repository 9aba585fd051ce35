/*
 * Resolves values out of an HTTP session, a request or arbitrary objects by comma-separated paths,
 * and dumps session, header and object contents to the log. getSessionAttribute picks the session
 * attribute named by the first segment, then hands the rest to getAttribute, which walks each
 * segment through Map keys, List positions or reflected fields, recursing until the path is used
 * up. Long and Integer values come back as Strings, and most failures are reported through
 * EzMonUtil and turn into a null result. getSessionNH parses XML request attributes with a fresh
 * instance of this class as SAX handler, reading back the OPTR_PSN_NO captured by startElement.
 */
package com.taldatra.psm.log.generator.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Also serves as its own SAX handler: startElement stores an OPTR_PSN_NO attribute into the
 * handler's own field, so each parse keeps its own value.
 */
public class EzSessionUtil extends DefaultHandler
{
	// value captured by the SAX handler
	private String OPTR_PSN_NO;
	
	public static Object getSessionAttribute( HttpSession session, String paramName)
	{	
		Object retObj = null;
		// A name made only of commas splits to an empty array and yields null; a name with no
		// comma takes the single-segment branch.
		String[] params = paramName.split(",");
		
		if(params.length == 0) 
		{
			return null;
		}
		if(params.length == 1)
		{
		    try{		    	
		    	// Single segment: plain session lookup; a failing lookup is reported and leaves
		    	// retObj null.
		    	retObj = session.getAttribute(params[0]);
		    	
		    }catch( Exception ee ){
		    	EzMonUtil.printErrorInfo(ee);
		    }		 
			// numeric session values are returned as String
			if ( retObj instanceof Long)
			{
				long tmpLong = (Long)retObj;
			    retObj = String.valueOf(tmpLong);			
			}	
			
			if ( retObj instanceof Integer) 
			{
				int tmpInt = (Integer)retObj;
				retObj = String.valueOf(tmpInt);
			}
		}
		else if(params.length > 1)
		{
			// The first segment either names the attribute or, as "CLASS:Foo", selects the first
			// attribute (in session enumeration order) whose runtime class name contains "Foo".
			if ( params[0].indexOf("CLASS:") > -1 ) {
    			
    			String	 className = params[0].replaceAll("CLASS:", "");
    			Enumeration<String> attributeNames = session.getAttributeNames();
    			while( attributeNames.hasMoreElements() )  {
    			    String attrName = attributeNames.nextElement();
    			    Object value = session.getAttribute(attrName);
    			    
    			    // find the session instance by class name
    			    if ( value.getClass().getName().indexOf(className) > -1 ) {
    			    	retObj = value;
    			    	break;
    			    } 			    
    			}					
    		
    		} else {
    			retObj = session.getAttribute(params[0]);
    		}
			
			if ( retObj == null ){
				return null;
			}
			// For "user,dept,name" the object found for "user" is walked by "dept,name".
			retObj = getAttribute(retObj, paramName.substring(paramName.indexOf(",") + 1));
		}
		
		// cut the leading characters of the id; an absent or non-String value is returned as it is
		if ( retObj instanceof String && !"".equals(EzPropertieUtil.getProperty("ez.req.id.cut")) ) {
			// Example: with the property set to 2, "AB1234" becomes "1234"; a value shorter than
			// the count throws and is not caught here.
			int cutNum = Integer.parseInt(EzPropertieUtil.getProperty("ez.req.id.cut"));					
			String tmpStr = (String)retObj;
			retObj = tmpStr.substring(cutNum, tmpStr.length());
		}
		
		return retObj;
	}
	
	
	public static Object getMapValue(HttpSession sessionObj, String paramName) {
		Object retObj = null;
		// Expects "#map#name(key": after the split, params[0] gives the session attribute, which
		// must be a Map, and params[1] the key.
		String[] params = paramName.split("\\(");
		params[0] = params[0].replaceFirst("#map#", "");
		Map map = (Map)sessionObj.getAttribute(params[0]);
		if(map != null)	{
			// A missing key or a missing map both give null.
			retObj = map.get(params[1]);
		}
		return retObj;
	}
	
	  
    /**
     * Returns null instead of throwing when the class itself does not declare the field; inherited
     * fields are found by the caller's loop.
     */
    private static Field getDeclaredField(Class c, String name)
    {
		Field f = null;
		try { 
			f = c.getDeclaredField(name);
		} catch ( Exception e ) { }		
		return f ;
    }
    
    private static Object getFieldValue( Object obj, String name )
    {   
    	Object ret = null;
    	
    	Class c = null;
        Field f = null;
		
        try { 
			// The loop walks up the superclass chain, so a field declared in a parent class is
			// found too.
			c = obj.getClass();
			// search the field in the class and its superclasses
			do { 
				f = getDeclaredField(c, name) ;
				 
				if (f != null)
					break;
				 
				c = c.getSuperclass() ;
			} while (c != null) ;
			
			 // If no class declares the field, f is null here and the resulting exception is
			 // reported, giving null.
			 boolean tmp = f.isAccessible();
		     
			 f.setAccessible(true);
			 ret  = f.get(obj);
			 // The previous accessibility flag is put back after reading.
			 f.setAccessible(tmp);
			 
			 if ( ret instanceof Long ) {
				long tmpLong = (Long)ret;
				ret = String.valueOf(tmpLong);
				return ret;
			}
			
			if ( ret instanceof Integer ) {
				int tmpInt = (Integer)ret;
			    ret = String.valueOf(tmpInt);
			}
			 
			
		} catch ( Exception e ) { 
			EzMonUtil.printErrorInfo(e);
		}
		
		return ret ;
    }
	
    /**
     * Resolves only the first comma segment against obj, then recurses on the rest, so the path is
     * consumed one segment per call.
     */
    public static Object getAttribute(Object obj, String paramNames) {
		
    	String[] paramArr =  paramNames.split(",");
    	Object retObj = null;
    	
    	if(paramArr.length == 0) 
    	{
    		return null;
    	}
    	if(paramArr.length >= 1) // for List, Map data search	
    	{
    		// With a single segment the whole string is used as the name.
    		String  tParamName = paramNames;
    		if ( paramArr.length > 1 ) {
    			tParamName = paramArr[0];
    		}
    		
			try {
				
				if ( obj instanceof Map) {
    				Map m = (Map)obj;
    			    retObj = getMapValue2(m, tParamName);
    			    
				} else if ( obj instanceof List ) {
					List m = (List)obj;
    			    retObj = getListValue(m, tParamName);
					
				} else { 
					// A null obj falls through to here; getFieldValue reports the failure and
					// returns null, so a null midway through a path ends as null.
					retObj = getFieldValue( obj, tParamName );	
				}				
				
			} catch ( Exception ee ) {
				EzMonUtil.printErrorInfo(ee);
				// A failure in Map or List lookup (for example an index past the end) returns null
				// without walking further segments.
				return retObj;
			}
			
		
			if ( paramArr.length > 1 ) {
				retObj = getAttribute(retObj, paramNames.substring(paramNames.indexOf(",") + 1));
			}
			
    	}
    		    	
    	return retObj;
    }	
    
    public static Object getMapValue2(Map m,  String paramName) {   	
    	String	className = null;
    	
        // "CLASS:Foo" returns the first value, in key-set iteration order, whose class name
        // contains "Foo"; keys are cast to String, so other key types throw.
        if ( paramName.indexOf("CLASS:") > -1 ) {
       	
    		className = paramName.replaceAll("CLASS:", "");
          // Key Set 
          Set keySet = m.keySet();
          Iterator iter = keySet.iterator();
       
          // while Map
          while( iter.hasNext() )  {
			String key = (String) iter.next();             
			Object value = m.get(key); 
			
			EzLogger.debug("[EzAgent] GET [Key] : " + key + " [Value] : " + value + " [Calss] : " + value.getClass().getName()  + " [INFO] : " +className);
			if ( value.getClass().getName().indexOf(className) > -1 ) { 
				return value;
			} 
     	 }		
         return null;
     } else {
    	 // Without the prefix the segment is a plain map key.
    	 return m.get(paramName);
     }
           
   }
    
    public static Object getListValue(List m,  String paramName) {   	
	
    	String	index = null;
    	
        // "LIST:3" returns element 3; any other segment returns the first element, and an empty
        // list throws.
        if ( paramName.indexOf("LIST:") > -1 ) {       	
    		index = paramName.replaceAll("LIST:", "");   		
    	return m.get(Integer.parseInt(index));
    
        } else {
      	return m.get(0);
        }      
    }
	  
	
	/**
	 * Unlike getFieldValue, looks only at fields declared by obj's own class, and leaves the field
	 * marked inaccessible afterwards; deeper segments go through getAttribute.
	 */
	public static Object getAttribute_deprecated(Object obj, String paramName) {

		Class cs = obj.getClass();
		String[] params = paramName.split(",");
		Object retObj = null;
	
		
		
		if(params.length == 0) 
		{
			return null;	
		}
		if(params.length == 1) 
		{
		  try {
			Field f = cs.getDeclaredField(params[0]);
			f.setAccessible(true);
			retObj = f.get(obj);
			f.setAccessible(false);
			 
		   } catch ( Exception e )
		  {	EzMonUtil.printErrorInfo(e);
		  }
		
		} 
		else if(params.length > 1)
		{
		  try {
			Field f = cs.getDeclaredField(params[0]);
			f.setAccessible(true);
			retObj = f.get(obj);
			f.setAccessible(false);
			retObj = getAttribute(retObj, paramName.substring(paramName.indexOf(",") + 1));
		  } catch ( Exception e )
		  {	EzMonUtil.printErrorInfo(e);
		  }
		} 
		
		return retObj;
	}
	
	/**
	 * Logs every session attribute and the fields its class declares directly, without recursing
	 * into nested objects.
	 */
	public static void printSessionInfo( HttpServletRequest req ) {
	
		EzLogger.info("[EzAgent] [Print Session Info] [START]");
	
		try {
			// getSession() creates a session if the request has none, so the dump may show an
			// empty new one.
			HttpSession session = req.getSession();
		    
			Enumeration enu = session.getAttributeNames();
		    while ( enu.hasMoreElements() ) {
			    String attrName = (String) enu.nextElement();
				Object obj = session.getAttribute(attrName);
				// A null attribute value throws here, and the catch reports it and ends the dump for
				// the rest of the session.
				Class cs = obj.getClass();
				Field[] dfs = cs.getDeclaredFields();
				
				EzLogger.info("[EzAgent] [Session AttrNames] : " + attrName  + " [Session attr value] : " + session.getAttribute(attrName));
				
				for ( int i=0; i < dfs.length; i++ ) {
					Field f = dfs[i];
					f.setAccessible(true);
					EzLogger.info("[EzAgent] [Field] : " + f.getName() + ", [Value] : " + f.get(obj));
					f.setAccessible(false);	
				}
				
			}
		    
		} catch ( Exception ee ) {
			EzMonUtil.printErrorInfo(ee);
		} finally {
			EzLogger.info("[EzAgent] [Print Session Info] [END]");
		}
	}
	
	
	
	/**
	 * Logs every request header name with its first value; failures are ignored and the END line
	 * is still written.
	 */
	public static void printRequestHeader( HttpServletRequest req ) 
	{
		EzLogger.info("[EzAgent] [Print Request Header Info] [START]");
		try	{
	        Enumeration<String> headerNames = req.getHeaderNames();
	        while (headerNames.hasMoreElements()) 
	        {
	            String header_name = headerNames.nextElement();
	            String header_value = req.getHeader(header_name);
	            EzLogger.info("[EzAgent] [Key] : " + header_name + ", [Value] : " + header_value );
	        }			
		} catch ( Exception e ) {
		} finally {
		EzLogger.info("[EzAgent] [Print Request Header Info] [END]");
		}
		
	}

	
	/**
	 * Resolves the ids listed in ez.req.id, joined by "_%GS_", and logs the resulting object as
	 * map entries, list elements or declared fields.
	 */
	public static void printObjectInfo( HttpServletRequest req ) {
		
		EzLogger.info("[EzAgent] [Print Object Info] [START]");
		
		try {
			String tmp = EzPropertieUtil.getProperty("ez.req.id");
			String[] tmpArr = null;
			if ( tmp != null && tmp.length() > 0 ) {
				tmpArr = tmp.split("_%GS_");
			}
		    	
		    String foundId = "";
	    	Object obj = null;
	    	if ( tmpArr != null ) {
	    		for( int i=0; i < tmpArr.length; i++ ) {
	    			// Each pass looks up one id of the list, so obj comes from the last id.
	    			obj  = getSessionAttribute(req.getSession(), tmpArr[i]);
		    	}
	    	}
			
			// Absent property, empty property or unresolved last id all end here.
			if ( obj ==  null) {
				EzLogger.info("[EzAgent] [Print Object Info] [NO SESSION INFO]");
				return;
			}
			if ( obj instanceof Map ) 
			{
				Map m = (Map)obj;
				Set keySet = m.keySet();
				Iterator iter = keySet.iterator();
				
				while( iter.hasNext() )  {
	    			String key = (String) iter.next();               
	    			Object value = m.get(key);  
	    			// A null map value throws on getClass and stops the listing.
	    			EzLogger.info("[EzAgent] [Map Key] : " + key + " [Map Value] : " + value + " [CalssName] : " + value.getClass().getName());
	    		}
			} else if ( obj instanceof List ) {
				List m = (List)obj;
				for( int i=0; i < m.size(); i++ ){
					Object value = m.get(i);  
	    			EzLogger.info("[EzAgent] [LIST] : " + value);
				}
				
			} else {
				
				Class cs = obj.getClass();
				Field[] dfs = cs.getDeclaredFields();  
				EzLogger.info("[EzAgent] [Session AttrNames] : " + EzPropertieUtil.getProperty("ez.req.id")  + " [Session attr value] : " + obj.getClass().getName());
			
				for ( int i=0; i < dfs.length; i++ ) {
					Field f = dfs[i];
					f.setAccessible(true);
					// toString on a null field value throws, so the dump stops at the first null
					// field and the catch reports it.
					EzLogger.info("[EzAgent] [Field] : " + f.getName() + ", [Value] : " + f.get(obj).toString());
					f.setAccessible(false);	
				}			
			}
					
		} catch ( Exception ee ) {
			EzMonUtil.printErrorInfo(ee);
		} finally {
			EzLogger.info("[EzAgent] [Print Object Info] [END]");
		}
	}
	  
    
    /**
     * Recursive field dump: String, Number, Boolean and Character values are logged as leaves,
     * null fields are skipped, and any other object is descended into with depth + 1.
     */
    private static void printFields( Object obj, String name, int depth) {

	      try {
	         Class<?> cs = obj.getClass();
	         Field[] fields = cs.getDeclaredFields();

	         if (fields != null) {
	            for (int i = 0; i < fields.length; i++) {
	               Field f = fields[i];
	               boolean tmp = f.isAccessible();
	               
	               f.setAccessible(true);
	               String childName = f.getName();
	               Object fObj = f.get(obj);
	               
	               boolean isPrimary = false;
	               if ( fObj != null) {
	            	   // Reflection hands primitive values over boxed, so numbers, booleans and chars are
	            	   // printed as leaves like String values.
	            	   isPrimary = fObj instanceof Number || fObj instanceof Boolean || fObj instanceof Character;
	               }         
	               f.setAccessible(tmp);
	               
	               if ( isPrimary || fObj instanceof String ) {
	                  
	                  tmp = f.isAccessible();
	                  f.setAccessible(true);

	                  // Each field gets the parent name once, e.g. "user,id".
	                  String prefix = name;
	                  if (name != null && name.length() > 0) {
	                     prefix = name + ",";
	                  }

	                  // Example: field id inside field user at depth 1 logs "1.user,id / value";
	                  // only the direct parent name is kept, not the full path.
	                  EzLogger.info("[Field / Value] : " + String.valueOf(depth) + "." + prefix + f.getName() + " / " + f.get(obj));

	                  f.setAccessible(tmp);
	                  
	               } else {
	                  // descend into nested objects, at most 10 levels deep
	                  if (fObj != null && depth < 10) {
	                     printFields( fObj, childName, depth + 1);
	                  }
	               }
	            }
	         }
	      } catch ( Exception e ){
	    	 e.printStackTrace();
	      }
	   }
	
 
    
    
    /**
     * Dumps every session attribute recursively through printFields starting at depth 0.
     */
    public static void printSessionInfo2( HttpServletRequest req ) {
    	EzLogger.info("[Print Session Info START]");
    	
      try {
         HttpSession session = req.getSession();
         Enumeration enu = session.getAttributeNames();
         
         while (enu.hasMoreElements()) {

          String attrName = (String) enu.nextElement();
          EzLogger.info("[SessAttrName / VAL] : " + attrName + " / " + session.getAttribute(attrName) );
          Object obj = session.getAttribute(attrName);
          int depth = 0;
          printFields( obj, "", depth );
       }

      } catch (Exception ee) {        
         // Any exception returns at once, so the END line is then not logged.
         return;
      }
      EzLogger.info("[Print Session Info END]");
   }
    
    
    /**
     * Scans request attributes for String values that look like XML and returns the OPTR_PSN_NO
     * found; returns "" when none is found.
     */
    public static String getSessionNH(HttpServletRequest req){
    	String result = "";
    	try {   
    		Enumeration enu = req.getAttributeNames();
    		while (enu.hasMoreElements()) { 
    			String attrName = (String) enu.nextElement();
    			
    			if(req.getAttribute(attrName) instanceof String){
    				String value =((String)req.getAttribute(attrName));
    				EzLogger.debug(" [EzAgent] req attrName : " + attrName + " req Value : " + value);
    				// An XML value is parsed with a handler of this request; its OPTR_PSN_NO is the result.
    				if(value.trim().startsWith("<")){
    					SAXParserFactory factory = SAXParserFactory.newInstance();
    					// With DOCTYPE declarations disallowed, such input throws, which the outer
    					// catch reports and which stops the scan of the remaining attributes.
    					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    					EzSessionUtil handler = new EzSessionUtil();
    					factory.newSAXParser().parse(new InputSource(new StringReader(value)), handler);
    					// A later XML attribute with the value overrides one found earlier.
    					if(handler.OPTR_PSN_NO != null) result = handler.OPTR_PSN_NO;
    				}
    			}
    		}
    		
    	} catch ( Exception ae ) {
    		 EzMonUtil.printErrorInfo(ae);
    	}
    	
    	return result;
    }
    
    /**
     * Parses a fixed sample document and prints the OPTR_PSN_NO it holds.
     */
    public static void main(String[] args){
    	String result = "";
    	String xmlRecords = "<xml>" + 
    			 " <form>" + 
    			 "   <name ssh=\"1111\">John</name>" + 
    			 "   <title>Manager</title>" + 
    			 " </form>" + 
    			 " <form>" + 
    			 "   <Dataset>Sara</Dataset>" + 
    			 "   <Dataset OPTR_PSN_NO=\"123456\">Clerk</Dataset>" + 
    			 " </form>" + 
    			 "</xml>";
    	try {
    	      SAXParserFactory factory = SAXParserFactory.newInstance();
    	      SAXParser saxParser      = factory.newSAXParser();
    	      EzSessionUtil handler            = new EzSessionUtil();
    	      InputStream stream       = new ByteArrayInputStream(xmlRecords.getBytes());
    	      // The handler writes its own field, so result reads "123456" from the second
    	      // Dataset element.
    	      saxParser.parse(stream, handler);
    	      result = handler.OPTR_PSN_NO;
    	      
    	     } catch (Exception e) {
    	    	 EzMonUtil.printErrorInfo(e);
    	     }
    	System.out.println("result : " + result);
    }
    
    /**
     * Stores the value of the first OPTR_PSN_NO attribute on each element; since every matching
     * element overwrites the field, the last one in document order wins.
     */
    public void startElement(String uri, 
            String localName, 
            String qName, 
            Attributes atts) {
    	
    	for ( int inx=0; inx < atts.getLength(); inx++ ){
    		String attributeName = atts.getQName(inx);
    		if ( attributeName.equals("OPTR_PSN_NO") ){
    			OPTR_PSN_NO  = atts.getValue("OPTR_PSN_NO");
    			System.out.println("get OPTR_PSN_NO Sucess! : " + atts.getValue("OPTR_PSN_NO"));
    			break;
    		}	
    	}
	}
}
