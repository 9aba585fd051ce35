/*
 * Wraps a multipart/form-data request. The constructor parses the whole body once. Each uploaded
 * file is written by its bare name into the upload folder, and each form field is merged into a
 * parameter map that starts as a copy of the original request's parameters. The getParameter
 * methods then answer from that map alone, so body fields look like ordinary parameters to the
 * application. A body over the size limit ends construction with ExceededSizeException.
 */
package com.taldatra.psm.log.generator.filter.multipart;

import com.taldatra.psm.log.generator.util.EzLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * multipart/form-data 요청을 파싱하여 파일은 업로드 폴더에 저장하고,
 * 폼 필드는 getParameter 계열로 애플리케이션에 그대로 전달한다.
 */
public class MultipartWrapper extends HttpServletRequestWrapper {

	/** 쿼리 스트링 파라미터와 폼 필드 */
	private Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

	/**
	 * @param req 원 요청
	 * @param uploadDir 파일 저장 폴더
	 * @param maxSizeMB 요청 본문 최대 크기(MB), 넘으면 ExceededSizeException
	 * @param encoding 필드 인코딩 (비었으면 UTF-8)
	 */
	public MultipartWrapper(HttpServletRequest req, String uploadDir, int maxSizeMB, String encoding) throws IOException {
		super(req);
		// An empty or null encoding becomes UTF-8. It is used both for header decoding, which
		// covers uploaded file names, and for field values.
		if (encoding == null || encoding.length() == 0) {
			encoding = "UTF-8";
		}
		// The original parameters go in first, so a body field with the same name is appended
		// after them, and getParameter still returns the original's first value.
		parameters.putAll(req.getParameterMap());

		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// int times long promotes to long, so large MB values do not overflow int; for example 1
		// MB gives 1048576 bytes, and any larger body is rejected.
		upload.setSizeMax(maxSizeMB * 1024L * 1024L);
		upload.setHeaderEncoding(encoding);
		// Canonical form is needed so the parent comparison below matches a canonical file path.
		File dir = new File(uploadDir).getCanonicalFile();
		try {
			for (FileItem item : upload.parseRequest(req)) {
				if (item.isFormField()) {
					// Repeated field names accumulate, in body order, into one values array.
					addParameter(item.getFieldName(), item.getString(encoding));
				} else if (item.getName() != null && item.getName().length() > 0) {
					// 경로를 뺀 파일명으로만 저장하고, "..", "." 처럼 폴더 밖을 가리키면 저장하지 않는다.
					File file = new File(dir, FilenameUtils.getName(item.getName())).getCanonicalFile();
					// For "../up.txt" the bare name is "up.txt", whose canonical parent is dir, so
					// it is written. A name that resolves elsewhere is only logged.
					if (dir.equals(file.getParentFile())) {
						item.write(file);
					} else {
						EzLogger.info("MultipartWrapper upload file name out of store path : " + item.getName());
					}
				}
				// Frees the item's storage, whether the item was a field, a written file or a
				// skipped file.
				item.delete();
			}
		} catch (FileUploadBase.SizeLimitExceededException e) {
			// The size limit becomes ExceededSizeException carrying the library's message.
			throw new ExceededSizeException(e.getMessage());
		} catch (IOException e) {
			// IOException passes through unchanged, and any other failure is wrapped below, so the
			// constructor only declares IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Grows the array by one with Arrays.copyOf, so the old array is never modified; for example
	 * ["a"] plus "b" gives ["a", "b"].
	 */
	private void addParameter(String name, String value) {
		String[] old = parameters.get(name);
		String[] values = (old == null ? new String[1] : Arrays.copyOf(old, old.length + 1));
		values[values.length - 1] = value;
		parameters.put(name, values);
	}

	/**
	 * Returns the first value, or null when the name is absent.
	 */
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return (values == null ? null : values[0]);
	}

	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	public Map<String, String[]> getParameterMap() {
		return parameters;
	}
}
