package com.taldatra.psm.log.generator.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EzMonUtil {

	/**
	 * 모니터링 대상 컨텍스트인지 판단한다.
	 * @param context 요청 컨텍스트
	 * @param contexts 쉼표로 구분된 모니터링 대상 컨텍스트 목록
	 * @return 모니터링 대상 여부 (목록이 비었거나 null이면 true)
	 */
	public static boolean chkContext(String context, String contexts) {
		// An empty or null list, or a null context, means monitored. split with -1 keeps trailing
		// empty entries, and entries are not trimmed, so in "a, b" the context "b" does not match
		// " b".
		if("".equals(contexts)) return true;
		if(contexts == null || context == null) return true;
		String[] arrContext = contexts.split(",", -1);
		for(int i=0; i<arrContext.length; i++) {
			if(context.equals(arrContext[i])) return true;
		}
		return false;
	}

	/**
	 * 에러의 내용을 출력한다.
	 * @param e Exception 객체
	 */
	public static void printErrorInfo(Exception e) {
		StackTraceElement[] element =  e.getStackTrace();
		StringBuffer sb = new StringBuffer();
		sb.append(e.toString() + "\n");
		for(int idx=0;idx<element.length;idx++) {
			sb.append("* at ");
			sb.append(element[idx].toString() + "\n");
		}
		printErrorInfo(sb.toString());
	}

	/**
	 * 에러의 내용을 출력한다.
	 * @param message 에러 메시지
	 */
	public static void printErrorInfo(String message) {
		StringBuffer sb = new StringBuffer();
		sb.append("******************************************************************\n");
		sb.append("* MONITOR AGENT MESSAGE, " + Thread.currentThread().getName() + ", "+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))+"\n");
		sb.append("* " + message);
		sb.append("\n******************************************************************\n");

		String errorLogPath = EzPropertieUtil.getProperty("ez.error.log.path");
		// Only an exactly empty path prints to standard output.
		if(!"".equals(errorLogPath)) {
			wirteMessageToFile(errorLogPath, sb.toString());
		} else {
			System.out.println(sb.toString());
		}
	}

	/**
	 * 에러내용을 에러로그를 저장하는 파일에 기록한다.
	 * @param errorLogPath 에러로그 디렉터리
	 * @param message 에러 메시지
	 */
	public static void wirteMessageToFile(String errorLogPath, String message) {
		String systemUID = EzPropertieUtil.getSystemUID();
		String ezSystemCode = EzPropertieUtil.getProperty("ez.system.code");
		// One file per day, appended to: EzError_<systemUID>_<system code>_yyyyMMdd.log.
		String fileName = "EzError_"+systemUID+"_"+ezSystemCode+"_"+(new SimpleDateFormat("yyyyMMdd").format(new Date()))+".log";

		// closed even when writing fails
		try (FileWriter fw = new FileWriter(new File(errorLogPath+File.separator+fileName), true)) {
			fw.write(message+"\n");
			fw.flush();
		} catch (IOException e) {
			// If the file cannot be written, the message goes to standard output.
			System.out.println(message);
		}
	}

	/**
	  *  시간 값을 받지만 현재는 항상 null을 반환한다.
	  **/
	 public String formatTime(long lTime) {

	 	Calendar c = Calendar.getInstance();
	 	c.setTimeInMillis(lTime);

	 	return null;
	 }
}
