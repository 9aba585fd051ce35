package com.taldatra.psm.log.generator.filter;

import com.taldatra.psm.log.generator.util.EzMonLog;
import com.taldatra.psm.log.generator.util.EzMonUtil;
import com.taldatra.psm.log.generator.util.EzMonWork;
import com.taldatra.psm.log.generator.util.EzPropertieUtil;
import com.taldatra.psm.log.generator.util.EzSendObject;
import com.taldatra.psm.log.generator.util.EzSendSSLUtil;
import com.taldatra.psm.log.generator.util.EzStreamSendObject;
import com.taldatra.psm.log.generator.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/** 
 * 쓰레드풀 상태 출력 및 오프라인 로그 재전송 쓰레드 클래스.
 */
public class ThreadMonitor implements Runnable {

	/** 모니터 실행 주기(ms). */
	private int iTerm;
	/** 모니터 쓰레드 종료여부. shutdown을 부르는 쓰레드와 모니터 쓰레드가 함께 보므로 volatile. */
	private volatile boolean isStop = false;
	/** EzFilter의 쓰레드풀 참조. */
	private ThreadPool pool;

	/**
	 * 모니터 실행 주기를 읽어 초기화.
	 * @param pool
	 */
	public ThreadMonitor(ThreadPool pool) {
		this.pool = pool;
		String term = EzPropertieUtil.getProperty("ez.monitor.term");
		// A missing or non-numeric term makes the constructor throw, and then no monitor starts.
		iTerm = Integer.parseInt(term);
	}

	/**
	 * 주기마다 쓰레드풀 상태 출력 및 오프라인 로그 전송처리.
	 */
	public void run() {
		while (!isStop) {

			// 쓰레드 현재 상태 출력
			pool.printStatus();

			try {
				// An interrupt only shortens the wait; the loop ends only through shutdown().
				Thread.sleep(iTerm);
			} catch (InterruptedException ie) {
			}
			
			// offline으로 기록해둔 로그를 네트워크가 온라인이 되면 다시 전송
			try{
				
				// Resending runs only in offline-write mode and only once a log host is reachable
				// again.
				if( "".equals(EzPropertieUtil.getProperty("ez.offline.write")) == true ){
					continue;
				}
				if( EzSendSSLUtil.MainHostChk == false && EzSendSSLUtil.SubHostChk == false ){
					continue;
				}
				
				File dir = new File(EzPropertieUtil.getProperty("ez.offline.write"));
				if( dir.exists() == false ){ 
					continue; 
				}
				
				File[] listFiles = dir.listFiles();
				for(int i = 0; i < listFiles.length; i++){
					File file = listFiles[i];
					
					// Each file must hold one serialized EzStreamSendObject; a bad file is reported,
					// stays on disk and is retried next term, and the pass goes on with the next file.
					try{
						// file -> binary
						Object readObject;
						try(ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))){
							readObject = ois.readObject();
						}
						
						EzStreamSendObject esso = (EzStreamSendObject)readObject;
						EzSendObject eso = esso.getSendObject();
						EzMonLog ezMonLog = eso.getEzMonLog();
						
						// log 전송
						EzMonWork ezMonWork = new EzMonWork(ezMonLog);
						// Sent on the monitor thread itself, so one slow send delays the next files
						// and the next status print.
						ezMonWork.run();
						
						// 파일 삭제
						file.delete();
					}catch(Exception e){
						EzMonUtil.printErrorInfo(e);
					}
				}
				
			}catch(Exception e){
				EzMonUtil.printErrorInfo(e);
			}

		}
	}

	/**
	 * 쓰레드 종료.
	 */
	public void shutdown() {
		isStop = true;
	}
}
