package com.taldatra.psm.log.generator.filter;

import com.taldatra.psm.log.generator.util.EzMonLog;
import com.taldatra.psm.log.generator.util.EzMonWork;
import com.taldatra.psm.log.generator.util.EzPropertieUtil;
import com.taldatra.psm.log.generator.util.EzSessionUtil;
import com.taldatra.psm.log.generator.util.ThreadPool;

import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EzFilterAPI {

	private ThreadPool pool = null;
	private int maximumThread;
	private int maximumQueue;
	private int socketSendBuff = -1;
	private int socketRecvBuff = -1;

	private ThreadMonitor tm = null;

	/**
	 * Built eagerly when the class loads, so bad numeric properties make class initialisation
	 * fail.
	 */
	static EzFilterAPI apiCls = null;
	static {
		apiCls = new EzFilterAPI(); 
	}

	// singleton
	private EzFilterAPI(){
		// External properties are loaded first so that the numbers below can come from that file.
		if( System.getProperty("ez.propertie.path") != null ){
			setExtProperties();
		}

		maximumQueue  = Integer.parseInt(EzPropertieUtil.getProperty("ez.max.queue.cnt"));
		maximumThread = Integer.parseInt(EzPropertieUtil.getProperty("ez.max.thread.cnt"));
		socketSendBuff = Integer.parseInt(EzPropertieUtil.getProperty("ez.socket.send.buff"));
		socketRecvBuff = Integer.parseInt(EzPropertieUtil.getProperty("ez.socket.recv.buff"));

		// thread pool
		int initialThread = 1;
		pool = new ThreadPool(
				initialThread,  // 쓰레드 초기 개수 
				maximumThread,  // 쓰레드 최대 개수
				1,  // 쓰레드당 SendArrayList 최대 개수 
				5,  // register 최대 개수 
				maximumQueue); // waitQueue 최대 개수

		if(pool != null){
			tm = new ThreadMonitor(pool);
			Thread tmThread = new Thread(tm);
			tmThread.setName("PoolMonitorThread");
			tmThread.start();
		}

		// command server port check, command server start
		String cmdSvrPort = EzPropertieUtil.getProperty("ez.command.server.port");
		if("".equals(cmdSvrPort) == false && cmdSvrPort != null){
			EzPropertieUtil.setProperty("ez.command.server", "use");
		}

		// socket timeout 
		String sockeTimeout = EzPropertieUtil.getProperty("ez.socket.timeout");
		if("".equals(sockeTimeout)){
			EzPropertieUtil.setProperty("ez.socket.timeout", "2000");
		}

		// Unlike EzFilter, this always starts the command server, whatever "ez.command.server"
		// says.
		EzPropertieUtil.startCommandServer();
	}

	public static EzFilterAPI getInstance(){
		return apiCls;
	}

	/** 
	 * logging api
	 * @param request
	 * @param response
	 * @param responseBody
	 * @return
	 */
	public boolean doLog(HttpServletRequest request, HttpServletResponse response, String responseBody){

		// print session information
		if( "use".equals(EzPropertieUtil.getProperty("ez.print.session.info")) ){
			EzSessionUtil.printSessionInfo(request);
		}

		// print object information
		if( "use".equals(EzPropertieUtil.getProperty("ez.print.object.info")) ){
			EzSessionUtil.printObjectInfo(request);
		}

		// print request header information
		if( "use".equals(EzPropertieUtil.getProperty("ez.print.request.header")) ){
			EzSessionUtil.printRequestHeader(request);
		}

		try{
			// log data setting object
			EzMonLog ezMonLog = new EzMonLog();

			// log data setting
			ezMonLog.setReqUrl(request.getRequestURL().toString());
			ezMonLog.setReqInfo(request);
			String encoding = "UTF-8";
			try{
				// Falls back to the request encoding only if the response call throws, not if it
				// returns null.
				encoding = response.getCharacterEncoding();
			}catch(Exception e){
				try{
					encoding = request.getCharacterEncoding();
				}catch(Exception e2){}
			}
			ezMonLog.setResponseCharacterEncoding(encoding);
			// Encoded in the encoding recorded above (the platform default only when there is none);
			// a null body throws and the method returns false.
			ezMonLog.setResponseByteArray(encoding == null ? responseBody.getBytes() : responseBody.getBytes(encoding));

			EzMonWork work = new EzMonWork(ezMonLog);
			work.setRecvBuff(socketRecvBuff); 
			work.setSendBuff(socketSendBuff);

			// async log
			pool.execute(work);  
			
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	// API 외부 property 처리
	private void setExtProperties(){
		try { 
			String prop_path = System.getProperty("ez.propertie.path");
			Properties props = new Properties();

			// closed even when loading fails
			try (FileInputStream fis = new FileInputStream(prop_path)) {
				props.load(fis);
			}

			EzPropertieUtil.setExtProperties(props);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
