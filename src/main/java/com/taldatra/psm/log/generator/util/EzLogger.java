/*
 * Static logger that formats each message as [EzLogger][level][thread] text. It either appends the
 * message to EzLogger.log in the directory from ez.file.log.path or prints it to standard output.
 * Levels run from FATAL (1) to DEBUG (5). A message is written only when its level number is at
 * most the level read from ez.log.level, which is looked up on every call. main only exercises the
 * level helpers.
 */
package com.taldatra.psm.log.generator.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class EzLogger {
	public static final int FATAL   = 1;
	public static final int ERROR   = 2;
	public static final int WARN    = 3;
	public static final int INFO    = 4;
	public static final int DEBUG   = 5;

	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	
	public static void main(String[] args) {
		debug("Test Msg 1");
		info("Test Msg 2");
		info("Test Msg 3");
		debug("Test Msg 4");

		String str = null;
		try {
			Class.forName("asdf");
		} catch (ClassNotFoundException e1) {
			fatal(e1);
		}

		try {
			str.concat("");
		} catch (Exception e) {
			fatal(e);
		}

		Double d = new Double(12);
		fatal(d);

		Integer i = new Integer(12);
		fatal(i);

		fatal("String Msg 3");
	}

	public static void debug(Object obj) {
		log(DEBUG, obj);
	}

	/**
	 * String.format 형식의 디버그 로그
	 */
	public static void debug(String format, Object... args) {
		// The format is applied before the level check, so the arguments are rendered even when
		// the message is then dropped.
		log(DEBUG, String.format(format, args));
	}

	public static void info(Object obj) {
		log(INFO, obj);
	}

	public static void warn(Object obj) {
		log(WARN, obj);
	}

	public static void error(Object obj) {
		log(ERROR, obj);
	}

	/**
	 * 메시지와 예외의 스택 트레이스를 에러 로그로 남긴다.
	 */
	public static void error(String message, Throwable t) {
		// The stack trace is captured into a string so the whole trace goes out as one ERROR entry
		// after the message.
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		log(ERROR, message + " " + sw);
	}

	public static void fatal(Object obj) {
		log(FATAL, obj);
	}

	public static String logObjToStr(Object obj) {
		String objStr = null;

		// A null object yields null, which String.format in log renders as the text null.
		if (obj != null) {
			objStr = obj.toString();
		}

		return objStr;
	}
	
	private static String LOG_FORM = "[EzLogger][%s][%s] %s";
	private static String[] LOG_LEVEL_MESSAGE = {"FATAL","ERROR","WARN","INFO","DEBUG"};

	public static void log(int logLevel, Object obj) {

		// For example, with the default level 2, FATAL (1) and ERROR (2) pass while WARN (3) is
		// dropped.
		if( getLogLevel() >= logLevel ){
			String errorMsg = logObjToStr(obj);
			String currentThreadName = Thread.currentThread().getName();
			// logLevel must be 1 to 5, because it indexes the five level names from zero.
			String log = String.format(LOG_FORM, LOG_LEVEL_MESSAGE[logLevel-1],currentThreadName,errorMsg);
			// Output goes to the file only when ez.log.file.write is exactly use; the file is
			// opened in append mode and closed after each message.
			if( "use".equals(EzPropertieUtil.getProperty("ez.log.file.write")) ){
				
				FileWriter out = null;
				try {
					out = new FileWriter(EzPropertieUtil.getProperty("ez.file.log.path")+"/EzLogger.log", true);
					out.write(log+"\n");
					out.flush();
				
				} catch (IOException e) {
					EzMonUtil.printErrorInfo(e);
				} finally { 
					if (out != null) {
						try { 
							out.close(); 
						} catch (IOException e) { 
							// do nothing
						} 
					} 
				}			
			}else{
				System.out.println(log);				
			}
		}
	}

	/**
	 * 로그레벨 가져오기
	 */
	public static int getLogLevel(){
		// A missing ez.log.level is written back as 2 so later reads see the default; a
		// non-numeric value makes parseInt throw NumberFormatException to the caller.
		int retInt = ERROR; //Default ERROR
		String ezLogLevel = EzPropertieUtil.getProperty("ez.log.level");
		if(ezLogLevel == null) {
			EzPropertieUtil.setProperty("ez.log.level", Integer.toString(retInt));
		}else{
			retInt = Integer.parseInt(ezLogLevel);
		}
		
		return retInt;
	}
}
