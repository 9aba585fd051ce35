package com.taldatra.psm.log.generator.filter.multipart;

import java.io.File;

/**
 * <pre>
 * 파일 경로에 대한 이름 변경 및 새로운 폴더로 이동처리
 * </pre>
 *
 */
public interface FileRenamePolicy {
	
	/**
	 * 새로 만들 파일 경로를 새로운 경로로 이동
	 * @param file - 경로가 포함된 파일
	 * @return 새로 만들어진 File 객체 (기존 파일 객체로 경로까지 지정된 파일)
	 */
	public File rename(File file);
}
