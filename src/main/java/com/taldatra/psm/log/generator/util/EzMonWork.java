/*
 * Sends one collected EzMonLog from a worker thread. run() asks EzSendSSLUtil for a connected
 * socket, which tries the main host and then the sub host, and writes the log as serialized
 * EzStreamSendObject records. When no socket comes back and both host flags are down, the same
 * record is written to a file under the ez.offline.write directory instead. The buffer sizes only
 * take effect if their setters are called before run() starts, and the stream and socket are
 * closed at the end of each attempt.
 */
package com.taldatra.psm.log.generator.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * 각종 로그 정보를 전송하는 쓰레드
 */
public class EzMonWork implements Runnable {

	/**
	 * 에이전트에서 수집한 정보를 담는 로그 객체
	 */
	private EzMonLog ezMonLog = null;
	
	/**
	 * A value of -1 keeps the socket's default size; any other value is applied to the socket
	 * before the object stream is opened.
	 */
	private int sendBuff = -1;	//송신 버퍼 사이즈 설정
	private int recvBuff = -1;	//수신 버퍼 사이즈 설정
	
	/**
	 * 생성자
	 * @param ezMonLog EzMonLog 객체
	 */
	public EzMonWork(EzMonLog ezMonLog) {
		this.ezMonLog = ezMonLog;
	}

	/**
	 * 실행메소드
	 * EzMonLog객체를 기반으로 로그 전송
	 */
	public void run() {
		if (ezMonLog != null) {
			Socket socket 				= null;
			ObjectOutputStream oos 		= null;
			
			try {
				socket = EzSendSSLUtil.getSendLogSocket();
				// getSendLogSocket clears both flags when both hosts fail. If either flag reads
				// true again by this point, socket is null but neither branch runs, and nothing is
				// written.
				if(socket == null && !EzSendSSLUtil.MainHostChk && !EzSendSSLUtil.SubHostChk){
					//메인 && 서브 시스템  다운되었을 경우는 Off-line 로그 저장
					if(!"".equals(EzPropertieUtil.getProperty("ez.offline.write"))){
						// Reached only when ez.offline.write is non-empty, because a missing key
						// reads as "". The record carries the same generated name as the file it
						// is written to.
						String tmpFileName = PathUtil.getFileName();
						String offlineWritePath = EzPropertieUtil.getProperty("ez.offline.write");
						oos = new ObjectOutputStream(new FileOutputStream(offlineWritePath+"/"+tmpFileName));
						
						byte[] responseByteArray = ezMonLog.getResponseByteArray();
						if(responseByteArray.length > 0){
							ezMonLog.setResponseByteArray(responseByteArray);
						}
						EzSendObject ezSendObj = new EzSendObject();
		        		ezSendObj.setEzMonLog(ezMonLog);
		        		ezSendObj.setFileName(tmpFileName);
		        		EzStreamSendObject esso = new EzStreamSendObject(EzStreamSendObject.SENDTYPE_EZSENDOBJECT);
		        		esso.setSendObject(ezSendObj);
		        		oos.writeObject(esso);
		        		oos.flush();
					}
					return;
				}else if(socket != null){
					
					// Buffer sizes are set before getOutputStream so they apply to this
					// connection's traffic.
					if(sendBuff != -1){
						socket.setSendBufferSize(sendBuff);
					}
					if(recvBuff != -1){
						socket.setReceiveBufferSize(recvBuff);
					}
					
					oos = new ObjectOutputStream(socket.getOutputStream());
					
					// Any response bytes go first as a separate WRITEBARR record, then the log
					// goes as an EZSENDOBJECT record. Each is flushed, so the receiver reads them
					// in that order.
					byte[] responseByteArray = ezMonLog.getResponseByteArray();
					if(responseByteArray.length > 0){
						EzStreamSendObject esso = new EzStreamSendObject(EzStreamSendObject.SENDTYPE_WRITEBARR);
						esso.setWriteArrayB(responseByteArray);
						oos.writeObject(esso);
						oos.flush();
					}
					
	        		EzSendObject ezSendObj = new EzSendObject();
	        		ezSendObj.setEzMonLog(ezMonLog);
	        		ezSendObj.setFileName(PathUtil.getFileName());
	        		EzStreamSendObject esso = new EzStreamSendObject(EzStreamSendObject.SENDTYPE_EZSENDOBJECT);
	        		esso.setSendObject(ezSendObj);
	        		oos.writeObject(esso);
	        		oos.flush();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				String message = e.getMessage();
				// The stack trace is always printed. The error report is skipped when the message
				// is null or contains "shutdown" or "Broken".
				if(message != null && message.indexOf("shutdown") == -1 && message.indexOf("Broken") == -1){
					EzMonUtil.printErrorInfo(e);
				}
			} finally {
				// The stream is closed before the socket, and failures while closing either are
				// ignored.
				if(oos != null)try{oos.close();}catch(IOException e1){}
				if(socket != null)try{socket.close();}catch(IOException e1){}
			}
		}
	}
	
	/**
	 * 송신 버퍼 사이즈를 확인한다.
	 * @return
	 */
	public int getSendBuff() {
		return sendBuff;
	}
	
	/**
	 * 송신 버퍼 사이즈를 설정한다.
	 * @param sendBuff
	 */
	public void setSendBuff(int sendBuff) {
		this.sendBuff = sendBuff;
	}
	
	/**
	 * 수신 버퍼 사이즈를 확인한다.
	 * @return
	 */
	public int getRecvBuff() {
		return recvBuff;
	}
	
	/**
	 * 수신 버퍼 사이즈를 설정한다.
	 * @param recvBuff
	 */
	public void setRecvBuff(int recvBuff) {
		this.recvBuff = recvBuff;
	}
}
