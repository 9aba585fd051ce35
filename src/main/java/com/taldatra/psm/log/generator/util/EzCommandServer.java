/*
 * Lazily created singleton thread that binds a command socket in its constructor and, once
 * started, serves one serialized CommandObj per connection from run. Commands read or write
 * entries in EzPropertieUtil.props, and setting ez.mon.agent also empties EzDataBasket. The reply
 * is the resulting property value as text, or "true" when ez.mon.agent is set. stopServer closes
 * the socket, which makes the blocked accept fail and lets run return.
 */
package com.taldatra.psm.log.generator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class EzCommandServer extends Thread{
	/**
	 * The field is volatile so the double-checked locking in getInstance publishes a fully
	 * constructed instance to other threads.
	 */
	private static volatile EzCommandServer instance = null;
	ServerSocket server;	
	/**
	 * This is the default port, replaced by ez.command.server.port when that property parses as an
	 * integer; a bad value is logged and the default kept.
	 */
	int port = 56091;
	public static EzCommandServer getInstance(){
		if(instance  == null ){
			synchronized(EzCommandServer.class){
				if(instance == null){
					instance = new EzCommandServer();	
				}
			}
		}
		return instance;
	}
	
	private EzCommandServer(){		
		String strPort = EzPropertieUtil.getProperty("ez.command.server.port");
		if( strPort != null ){
			try{
				port = Integer.parseInt(strPort);
			}catch(Exception e){
				EzMonUtil.printErrorInfo(e);
			}
		}
		
		// 사용 중인 포트면 다음 포트로, 최대 50개까지 시도
		int maxPortNum = port + 50;
		// Tries port through port+50, 51 ports in all. For example, starting from 56091 it gives
		// up after 56141, and if every bind fails server stays null and run returns at once.
		while(true){		
			try{
				if( maxPortNum < port  ){
					EzLogger.error("All Port is Used, "+(maxPortNum-50)+" ~ "+maxPortNum);
					EzLogger.error("Command Server Running Fail!!");
					break;
				}else{
					server = new ServerSocket(port);
					EzLogger.info("Active Command Server, Port :"+port);
				    break;
				}
			}catch(Exception e){
				EzLogger.info("Command Server Port "+port+" is Aleady Used !!" );
				port += 1;
			}
		}
		
	}
	
	public void run(){
		while(true){
			Socket sock = null;
			try {
				// Requests are served one at a time on this thread, so a slow client delays the
				// next accept.
				while(server != null){
					
					sock = server.accept(); // 클라이언트의 접속을 허용한다.
			
					InputStream is = sock.getInputStream();
					String retStr = "true";
					ObjectInputStream ois = openCommandStream(is);
					CommandObj cmdObj = (CommandObj)ois.readObject();
					
					// A null command object throws here and goes to the catch below like any other
					// failure.
					if("CheckAgentEnable".equals(cmdObj.getCommandType())){
						retStr = EzPropertieUtil.props.getProperty("ez.mon.agent");
					}else if("ez.mon.agent".equals(cmdObj.getCommandType())){
						EzPropertieUtil.props.setProperty(cmdObj.getCommandType(), cmdObj.getCommandValue());
						EzDataBasket.clearData();
					}else{
						EzPropertieUtil.props.setProperty(cmdObj.getCommandType(), cmdObj.getCommandValue());
						retStr = EzPropertieUtil.props.getProperty(cmdObj.getCommandType());
					}
					
					OutputStream os = sock.getOutputStream();
					os.write(retStr.getBytes());
					os.flush();
					os.close();
					ois.close();
				}
				return;
			}catch (Exception e){
				// 서버가 닫히지 않았으면 오류를 남기고, 그 접속을 닫고 계속 접속을 받는다.
				if(sock != null) try{ sock.close(); }catch(IOException ce){}
				// After stopServer the socket is closed, so the failed accept ends the thread
				// instead of looping again.
				if(!server.isClosed()){
					EzMonUtil.printErrorInfo(e);
					continue;
				}
			}
			return;
		}
	}
	
	public void stopServer(){
		try {
			server.close();
		} catch (IOException e) {
			EzMonUtil.printErrorInfo(e);
		}
	}

	private static ObjectInputStream openCommandStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!CommandObj.class.getName().equals(name) && !String.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in command stream");
				}
				return super.resolveClass(desc);
			}

			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Proxy classes are not accepted in command stream");
			}
		};
	}
}
