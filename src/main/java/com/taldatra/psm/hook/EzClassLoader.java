/*
 * A single shared class loader whose two-argument defineClass turns a whole byte array into a
 * class of the given name.
 */
package com.taldatra.psm.hook;

public class EzClassLoader extends ClassLoader {
	final static EzClassLoader classLoader = new EzClassLoader();
	
	public static EzClassLoader getInstance(){
		return classLoader;
	}

	public Class defineClass(String name, byte[] barr){
		Class retClass = defineClass(name, barr, 0, barr.length);
		return retClass;
	}
}
