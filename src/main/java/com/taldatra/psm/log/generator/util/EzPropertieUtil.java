package com.taldatra.psm.log.generator.util;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

/**
 * <p>
 * Properties 파일을 얻어오도록 처리한다.
 * </p>
 * 
 */
public class EzPropertieUtil {
	/**
	 * 속성 캐싱을 위한 변수
	 */
	public static volatile Properties props = null;
	
	/**
	 * Calling this repeatedly starts the command server only once, because startCommandServer
	 * checks isAlive first.
	 */
	public static void main(String[] args) throws InterruptedException {
		startCommandServer();
		startCommandServer();
		startCommandServer();
		startCommandServer();
	}
	
    /**
     * KEY값을 셋팅한다.
	 * @param key 설정할 속성의 KEY
	 * @param value 설정할 속성의 Value
     */
    public static void setProperty(String key, String value){
		// The first call to any setter or getter loads the bundled properties file once, and later
		// values override what was loaded.
		if(props == null){
			loadProps();
		}
		props.setProperty(key, value);
	}
    
    /**
     * KEY값에 해당하는 속성값을 얻어온다.
	 * @param key 얻고자 하는 속성의 KEY
	 * @return 속성의 Value
     */
	public static String getProperty(String key){
		if(props == null){
			loadProps();
		}
		//얻고자 하는 KEY값에 해당하는 속성값이 Null인 경우 Null Point Exception을 방지하기 위해 빈문자열 반환한다.
		return props.getProperty(key) == null ? "":props.getProperty(key);
	}
	
	/**
	 * 처음 쓰일 때 한 번만, 다 읽은 뒤에 props에 넣는다. 그래서 다른 쓰레드가 읽는 중인 빈 속성을 보지 않는다.
	 * 읽기에 실패하면 빈 속성으로 두고, 그 오류를 남긴다.
	 */
	private static synchronized void loadProps(){
		if(props != null){
			return;
		}
		Properties loaded = new Properties();
		try (InputStream in = EzPropertieUtil.class.getResourceAsStream("/resource/props.properties")) {
			loaded.load(in);
			props = loaded;
		} catch (Exception e) {
			// 오류 출력이 다시 속성을 읽으므로 먼저 넣는다.
			props = loaded;
			EzMonUtil.printErrorInfo(e);
		}
	}
	
	/**
	 * 시스템의 자신의 UID값을 얻어온다.
	 * @return 시스템의 UID 
	 */
	public static String getSystemUID(){
		String retStr = "";
		try {
			retStr = InetAddress.getLocalHost().getHostAddress().replaceAll("\\.", "");
		} catch (UnknownHostException e) {
			EzMonUtil.printErrorInfo(e);
			// If the host cannot be resolved, a random number from 0 to 9999 is used instead, so
			// the UID may change between calls.
			retStr = Integer.toString(Math.abs(new Random().nextInt() % 10000));
		}
		return retStr;
	}
	
	/**
	 * EzCommandServer 쓰레드가 동작 중이 아니면 기동시킨다.
	 */
	public static void startCommandServer(){
		EzCommandServer commandServer = EzCommandServer.getInstance();
		// A Thread can only be started once, so the instance is started only while it is not
		// alive.
		if(!commandServer.isAlive()){
			commandServer.setName("TALDATRA-ALIVECHECK-THREAD");
			commandServer.start();
		}
	}
	
	/**
	 * 속성 설정
	 * @param props_tmp 설정할 속성의 정보를 담고있는 Properties 객체
	 */
	@SuppressWarnings("unchecked")
	public static void setExtProperties(Properties props_tmp){
		if(props == null){
			loadProps();
		}
		Enumeration e = props_tmp.propertyNames();
		while(e.hasMoreElements()){
			String key = (String)e.nextElement();
			String value = props_tmp.getProperty(key);
			// Only non-null values are copied, and existing keys are overwritten.
			if(value != null){
				props.setProperty(key, value);
			}
		}
	}
	
}
