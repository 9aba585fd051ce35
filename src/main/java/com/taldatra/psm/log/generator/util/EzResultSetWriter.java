package com.taldatra.psm.log.generator.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * ResultSet 내용을 로그 파일에 기록
 */
public class EzResultSetWriter {

	private String logFilePath;
	private String logFileName;
	private String logFullPath;
	private BufferedWriter out;

	public String getLogFileName() {
		return logFileName;
	}

	/**
	 * 생성자
	 * @param logFilePath 로그 파일 절대 경로 
	 * @param logName 로그 파일 이름
	 */
	public EzResultSetWriter(String logFilePath, String logName) {
		SimpleDateFormat idf = new SimpleDateFormat("yyyyMMddHHmmss_S_");
		// The instance ID combines a timestamp with milliseconds and a random number from 0 to
		// 999, for example 20240101120000_5_42, which makes name collisions unlikely.
		String InstanceId = idf.format(new Date())+Math.abs(new Random().nextInt() % 1000);
		this.logFilePath = logFilePath;
		logFileName = logName + "_RS_" + InstanceId + ".log";
	}

	/**
	 * 로그 파일 오픈
	 */
	public void openFile() {
		try {
			logFullPath = logFilePath + File.separator + logFileName;
			// The file is written with a ".ing" suffix in append mode and renamed only when
			// closeFile is called, so readers can tell finished files apart.
			out = new BufferedWriter(new FileWriter(logFullPath+".ing", true));
			
		} catch (IOException e) {
			EzMonUtil.printErrorInfo(e);
		}
	}

	/**
	 * 로그 파일 쓰기
	 * @param log
	 */
	public void write(String log) {
		// Each write flushes immediately. Before openFile, or after openFile has failed (already
		// reported), there is no file and nothing is written.
		if (out == null) {
			return;
		}
		try {
			out.write(log + "\n");
			out.flush();
		} catch (IOException e) {
			EzMonUtil.printErrorInfo(e);
		}
	}

	/**
	 * 로그 파일 쓰기를 닫고 이름을 변경한다.  
	 */
	public void closeFile() {
		if (out == null) {
			return;
		}
		try {
			out.close();
			File file = new File(logFullPath+".ing");
			// The result of renameTo is not checked, so a failed rename leaves the ".ing" file in
			// place.
			file.renameTo(new File(logFullPath));
		} catch (IOException e) {
			EzMonUtil.printErrorInfo(e);
		}
	}

	/**
	 * 로그 파일 삭제
	 */
	public void deleteFile() {
		// This deletes only the renamed final file, not the ".ing" file.
		File file = new File(logFullPath);
		file.delete();
	}
}
