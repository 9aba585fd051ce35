/*
 * Rewrites the bytecode of each loaded class whose internal name contains "Connection",
 * "Statement" or "ResultSet" so that JDBC calls also call EzSQLCollector. transform passes every
 * named class to hookClass, which parses the bytes with Javassist and walks the non-empty methods
 * and constructors of a non-interface class. For each one, doTransform picks hooks by substring
 * matches on the class name and the method name. Failures are logged or printed, and the
 * unmodified bytes are returned, so a class that cannot be rewritten still loads.
 */
package com.taldatra.psm.hook;

import com.taldatra.psm.log.generator.util.EzLogger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class EzClassFileTransformer implements ClassFileTransformer {

	@Override
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException {

		try {
			// The JVM may pass a null name, and isHookingClass would throw on it, so those bytes
			// pass through untouched.
			if (className == null) {
				return classfileBuffer;
			}

			// The name is in internal form with slashes, e.g. "com/example/MyConnection".
			classfileBuffer = hookClass(className, classfileBuffer, loader,
					protectionDomain);
		} catch (Throwable t) {
			EzLogger.error("CLTransformer:transform", t);
		}

		return classfileBuffer;

	}

	public static byte[] hookClass(String name, byte[] classfileBuffer,
			ClassLoader loader, ProtectionDomain protectionDomain)
			throws Throwable {

		// Classes that do not match come back as the same array, which leaves them unchanged.
		if (!isHookingClass(name)) {
			return classfileBuffer;
		}
		CtClass cl = null;

		try {
			// The loading thread's context loader is added to the shared default pool so Javassist
			// can resolve the referenced types, such as the parameter types read later by
			// getParameterTypes.
			ClassLoader classLoader = Thread.currentThread()
					.getContextClassLoader();
			ClassPool pool = ClassPool.getDefault();
			pool.insertClassPath(new LoaderClassPath(classLoader));

			if (pool != null) {
				
				// The class is built from the bytes being loaded, not looked up in the pool, so
				// the edits apply to this exact definition.
				cl = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
				
				if (!cl.isInterface()) {
					CtBehavior[] methods = cl.getDeclaredBehaviors();
					for (int i = 0; i < methods.length; i++) {
						// Abstract, native and empty bodies are skipped because code cannot be
						// inserted into them.
						if (methods[i].isEmpty() == false) {
							// A per-method catch lets the remaining methods still be hooked when
							// one fails.
							try{
								doTransform(methods[i], name);
							} catch(Exception e) {
								EzLogger.error("", e);
							}
						}
					}
				}
				classfileBuffer = cl.toBytecode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cl != null) {
				// Detaching removes the class from the shared default pool, so a later load of the
				// same name is parsed afresh.
				cl.detach();
			}
		}

		return classfileBuffer;

	}

	private static void doTransform(CtBehavior method, String className) throws NotFoundException, CannotCompileException {
		// The three checks are independent, so a class name containing both "Connection" and
		// "Statement" gets both sets of hooks.
		if(className.indexOf("Connection")> -1) {
			if (method.getName().indexOf("prepareStatement") > -1) {
				printTransformClassInfo(method, className);

				try {
					// $args is the call's arguments as Object[], so addSQL receives the SQL string
					// first.
					method.insertBefore("com.taldatra.psm.hook.jdbc.EzSQLCollector.addSQL($args);");
				} catch(Exception e) {
					EzLogger.error("", e);
				}
			}
		}
		if(className.indexOf("Statement")> -1) {
			if (method.getName().indexOf("setString") > -1
					|| method.getName().indexOf("setInt") > -1
					|| method.getName().indexOf("setDouble") > -1 			
					) {

				printTransformClassInfo(method, className);
				try{
					// Because the match is by substring, setString(2, "x") arrives as {Integer 2,
					// "x"}.
					method.insertBefore("com.taldatra.psm.hook.jdbc.EzSQLCollector.addParam($args);");
				} catch(Exception e) {
					EzLogger.error("", e);
				}
			}
			
			// This matches every name containing "execute", e.g. executeQuery, executeUpdate and
			// executeBatch.
			if (method.getName().indexOf("execute") > -1 			
					) 
			{
				printTransformClassInfo(method, className);
				try{
					method.insertBefore("com.taldatra.psm.hook.jdbc.EzSQLCollector.execute();");
				}  catch(Exception e) {
					EzLogger.error("", e);
				}
			}
		}
		if(className.indexOf("ResultSet")> -1) {
			if (method.getName().indexOf("getString") > -1
					|| method.getName().indexOf("getInt") > -1
					|| method.getName().indexOf("getLong") > -1 
					|| method.getName().indexOf("getDate") > -1
					|| method.getName().indexOf("getTimestamp") > -1
					|| method.getName().indexOf("getObject") > -1
					) {
				
					// No-argument overloads are skipped, and this return ends doTransform for that
					// method.
					CtClass[] ccs = method.getParameterTypes();
					if (ccs != null && ccs.length == 0) {
						return;
					}
					
					// The property is read when the class is transformed, so setting it after the
					// driver classes load has no effect on them.
					if ("true".equals(System.getProperty("ez.collect.result"))) {
					
						// Only the by-label overloads are hooked, e.g. getString(String) but not
						// getString(int). Javassist compiles $_ with the getter's return type,
						// which picks the int or long overload of getValue for getInt and getLong.
						if (ccs.length == 1 && ccs[0].getName().indexOf("String") > -1) {
							printTransformClassInfo(method, className);
							try{
								method.insertAfter("com.taldatra.psm.hook.jdbc.EzSQLCollector.getValue($args, $_);");
							} catch (Exception e) {
								EzLogger.error("", e);
							}
						}
					}
				}			
			if ("next".equals(method.getName())) {
				printTransformClassInfo(method, className);
				try{
					// $0 is the ResultSet itself and $_ is the boolean that next returned.
					method.insertAfter("com.taldatra.psm.hook.jdbc.EzSQLCollector.rs_next($0, $_);");
				} catch(Exception e) {
					EzLogger.error("", e);
				}
			}
		}
	}

	/**
	 * A plain substring test, so any application class such as "com/example/ConnectionPool" also
	 * matches.
	 */
	public static boolean isHookingClass(String classname){
		if(classname.indexOf("Connection")> -1) {
			return true;
		}
		if(classname.indexOf("Statement")> -1) {
			return true;
		}
		if(classname.indexOf("ResultSet")> -1) {
			return true;
		}
		
		return false;
	}
	public static void printTransformClassInfo(CtBehavior method, String className) {
		try {
		// The log shows a signature such as "( int, java.lang.String )", or "NONE" when there are
		// no parameters.
		CtClass[] ccs = method.getParameterTypes();
		String params = "";
		if (ccs != null && ccs.length == 0) {
			params = "NONE";
		} else {
			boolean first = true;
			for (CtClass cc : ccs) {

				if (first == true) {
					first = false;
				} else {
					params += ", ";
				}

				params += cc.getName();
			}
		}
		EzLogger.debug(">> Transform: %s.%s( %s )", className.replaceAll("/", "."), 
				method.getName(), 
				params);
		} catch (Exception e) {
			EzLogger.error("", e);
		}
	}

}
