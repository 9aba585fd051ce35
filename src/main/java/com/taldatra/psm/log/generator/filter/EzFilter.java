package com.taldatra.psm.log.generator.filter;

import com.taldatra.psm.hook.jdbc.EzSQLCollector;
import com.taldatra.psm.log.generator.filter.multipart.MultipartWrapper;
import com.taldatra.psm.log.generator.util.AleadyClosedException;
import com.taldatra.psm.log.generator.util.EzLogger;
import com.taldatra.psm.log.generator.util.EzMonLog;
import com.taldatra.psm.log.generator.util.EzMonLogSQL;
import com.taldatra.psm.log.generator.util.EzMonWork;
import com.taldatra.psm.log.generator.util.EzPropertieUtil;
import com.taldatra.psm.log.generator.util.EzRowSet;
import com.taldatra.psm.log.generator.util.EzRowSetList;
import com.taldatra.psm.log.generator.util.EzSendSSLUtil;
import com.taldatra.psm.log.generator.util.EzSessionUtil;
import com.taldatra.psm.log.generator.util.ThreadPool;
import com.taldatra.psm.log.generator.wrapper.EzHttpServletRequest;
import com.taldatra.psm.log.generator.wrapper.EzHttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * EzCerti Filter Class.
 */
public class EzFilter implements Filter {
	
	/** request의 Content Type 의 체크 문자열. */
	public static final String REGEX_REQ_CONTEXT_DEFAULT = "(.*text.*|.*json.*)";
	/** request의 ContentType 의 체크 문자열. 모든 ContentType을 허용 */
	public static final String REGEX_REQ_CONTEXT_ALL = "all";

	/** 응답 문자열 타입. */
	private String ezResponseType = null;
	/** 응답 문자열 타입 배열. */
	private String[] ezResponseTypeArr = null;

	/** 쓰레드풀. */
	private ThreadPool pool = null;
	/** 최대 쓰레드 개수. */
	private int maximumThread;
	/** 최대 큐 개수. */
	private int maximumQueue;
	/** 로그 전달용 카운트. */
	private int count;

	/** 쓰레드풀 모니터. */
	private ThreadMonitor tm = null;
	/** 로그 사이즈 길이 제한. */
	public static int LogLimitSize;

	/** (true) 응답 Content Type 출력 여부. */
	private static boolean printContentType = false;
	
	/** 소켓 전송 버퍼. */
	private int socketSendBuff = -1;
	/** 소켓 수신 버퍼. */
	private int socketRecvBuff = -1;

	/**
	 * 최초 세팅 초기화
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {

		// set Ez Properties , start command server
		Enumeration params = config.getInitParameterNames();
		// Every init-param is copied under an "ez." prefix, so a web.xml param "mon.agent" is read
		// elsewhere as "ez.mon.agent"; later settings in this method see these values.
		while(params.hasMoreElements()){
			String paramName = (String)params.nextElement();
			String paramValue = config.getInitParameter(paramName);
			EzPropertieUtil.setProperty("ez." + paramName, paramValue);
		}

		// command server port check & set command server param
		String cmdSvrPort = EzPropertieUtil.getProperty("ez.command.server.port");
		// The "".equals check runs first, so a null port never reaches a method call; any
		// non-empty port turns the command server on.
		if("".equals(cmdSvrPort) == false && cmdSvrPort != null){
			EzPropertieUtil.setProperty("ez.command.server", "use");
		}

		// socket timeout 
		String sockeTimeout = EzPropertieUtil.getProperty("ez.socket.timeout");
		// Only an empty value gets the 2000 ms default; a null value is left as it is.
		if("".equals(sockeTimeout)){
			EzPropertieUtil.setProperty("ez.socket.timeout", "2000");
		}

		// command server start
		String commandServerUse = EzPropertieUtil.getProperty("ez.command.server");
		// Throws NullPointerException if "ez.command.server" is null, so the property store must
		// supply a non-null value for it.
		if( commandServerUse.equals("use") ) { EzPropertieUtil.startCommandServer(); } // set command server

		// log limit size, default 10
		String strLogLimitSize = EzPropertieUtil.getProperty("ez.log.limit.size");
		// When the size is empty, the default "10" is stored as a property and parsed into the
		// field like a configured value.
		if( "".equals(strLogLimitSize) ){
			strLogLimitSize = "10";
			EzPropertieUtil.setProperty("ez.log.limit.size", strLogLimitSize);
		}
		// A non-numeric value throws NumberFormatException and aborts init, so the filter does
		// not start.
		LogLimitSize  = Integer.parseInt(strLogLimitSize);

		// response type print
		if( "use".equals(EzPropertieUtil.getProperty("ez.response.type.print")) ){
			// printContentType is static, so once set by any instance it stays on for every
			// EzFilter in the JVM.
			printContentType = true;
		}


		// Filled only once per instance; calling init again keeps the first parsed list.
		if( ezResponseTypeArr == null ){

			// only set response type information array
			ezResponseType = EzPropertieUtil.getProperty("ez.response.type");
			
			if( "".equals(ezResponseType) ){
				// default
				ezResponseType = "text/html,application/json,application/octet-stream,text/xml";
			}
			// Each entry is later matched as a substring of the lowercased response content type,
			// e.g. "text/html" matches "text/html;charset=UTF-8"; spaces after commas are kept and
			// would stop a match.
			ezResponseTypeArr = ezResponseType.split(",");
		}


		// thread pool queue size
		maximumQueue  = Integer.parseInt(EzPropertieUtil.getProperty("ez.max.queue.cnt"));

		// thread pool max thread size
		maximumThread = Integer.parseInt(EzPropertieUtil.getProperty("ez.max.thread.cnt"));

		// setting buffer size
		socketSendBuff = Integer.parseInt(EzPropertieUtil.getProperty("ez.socket.send.buff"));
		// These four numbers have no defaults here; a missing or non-numeric value makes init
		// fail.
		socketRecvBuff = Integer.parseInt(EzPropertieUtil.getProperty("ez.socket.recv.buff"));

		// start thread pool
		int initialThread = 1;
		// Starts with one thread and grows up to maximumThread; log work past maximumQueue is left
		// to the pool's own handling.
		pool = new ThreadPool(
				initialThread,  // 쓰레드 초기 개수
				maximumThread,  // 쓰레드풀 최대 개수
				1,  // 쓰레드 당 SendArrayList 최대 개수 
				5,  // register 최대 개수
				maximumQueue); // waitQueue 최대 개수
		
		// thread monitor start
		executeThreadMonitor();
	}

	/**
	 * 필터 처리.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws ServletException, IOException {

		// 모니터 사용 안함이면 처리 안함
		if( validateBefore(request) == true ){

			// set SQL array list
			EzSQLCollector.initSQLList();

			// ez filter
			innerFilter(request, response, chain);
		}else{
			// catch모드, 필터 체인실행 예외처리
			if( "use".equals(EzPropertieUtil.getProperty("ez.catch.do.filter")) ){
				// In catch mode, errors from the rest of the chain are logged and swallowed, so
				// the container never sees them.
				try{
					chain.doFilter(request, response);
				}catch(Exception e){
					e.printStackTrace();
					EzLogger.error(e);
				}
			}else{
				chain.doFilter(request, response);
			}
			
		}
	}
	
	/**
	 * multi-part upload 체크 여부.
	 * @param httpRequest
	 * @return 업로드 여부
	 */
	private boolean isUpload(HttpServletRequest httpRequest){
		
		boolean ret = false;
		
		try{
			// Either header may be absent; the resulting NullPointerException is swallowed and
			// simply counts as "not multipart".
			if( ret == false && httpRequest.getHeader("Content-Type").toLowerCase().contains("multipart/form-data") ){
				ret = true;
			}
		}catch(Exception e){}
		
		try{
			// The second check only runs when the first did not already match.
			if( ret == false && httpRequest.getHeader("content-disposition").toLowerCase().contains("boundary=") ){
				ret = true;
			}
		}catch(Exception e){}

		return ret;
	}


	/**
	 * 실 필터 처리.
	 * @see
	 * 	필터 스킵 URL 체크.
	 *  필터 처리 상태에 따른 처리 나누기. (ez.catch.do.filter setting, ez.file.store setting)
	 */
	private void innerFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws ServletException, IOException {

		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;

		// 필터 처리 skip
		if( EzPropertieUtil.getProperty("ez.body.off") != null ){
			// "ez.body.off" is a regex matched against the whole URI; a match skips body capture
			// but still sends a URL-only log after the chain finishes.
			String requestURI = httpRequest.getRequestURI();
			String excludeUrl = EzPropertieUtil.getProperty("ez.body.off");
			if( requestURI.matches(excludeUrl) == true ){
				EzLogger.info("EzFilter OFF(doFilter) : " + requestURI);
				chain.doFilter(request, response);

				// log URL
				doLogOnlyUrl(httpRequest, httpResponse);

				return;
			}
		}

		// 로그 처리를 위한 리스펀스 객체 재설정 
		EzHttpServletResponse ezHttpServletResponse = new EzHttpServletResponse(httpResponse, httpRequest);
		
		
		// request content type 별 wrapping 처리
		String requestContentTypeAllowed = EzPropertieUtil.getProperty("ez.request.content.type");
		// A null or blank setting falls back to the text/json regex; the literal "all" wraps every
		// request.
		if( requestContentTypeAllowed != null ){
			if( requestContentTypeAllowed.trim().length() == 0 ){
				requestContentTypeAllowed = REGEX_REQ_CONTEXT_DEFAULT;
			}
		}else{
			requestContentTypeAllowed = REGEX_REQ_CONTEXT_DEFAULT;
		}
		
		// 로그 처리를 위한 리퀘스트 객체 재설정 
		ServletRequest filteredRequest = request;  // default - request
		
		// Multipart requests are wrapped only when "ez.collect.upload" is "use"; otherwise the
		// original request passes through unwrapped.
		if( isUpload(httpRequest) == true ){
			if( "use".equals(EzPropertieUtil.getProperty("ez.collect.upload")) ) {
				
				if( requestContentTypeAllowed.equals(REGEX_REQ_CONTEXT_ALL) ){
					filteredRequest = new EzHttpServletRequest(httpRequest);
				}else{
					// A missing content type becomes "", which the default regex never matches, so
					// such requests stay unwrapped.
					String reqContentType = (request.getContentType() == null ? "" : request.getContentType());
					
					if( reqContentType.matches(requestContentTypeAllowed) == true ){
						filteredRequest = new EzHttpServletRequest(httpRequest);
					}
				}
						
			}
			
		}else{
			if( requestContentTypeAllowed.equals(REGEX_REQ_CONTEXT_ALL) ){
				filteredRequest = new EzHttpServletRequest(httpRequest);
			}else{
				String reqContentType = (request.getContentType() == null ? "" : request.getContentType());

				if( reqContentType.matches(requestContentTypeAllowed) == true ){
					filteredRequest = new EzHttpServletRequest(httpRequest);
				}
			}
		}

		// catch모드 처리
		if( "use".equals(EzPropertieUtil.getProperty("ez.catch.do.filter")) ){
			
			// 필터 체인실행, error 발생시 엔진예외처리(logging) 
			try{
				chain.doFilter(filteredRequest, ezHttpServletResponse); 
			}catch(Exception e){
				e.printStackTrace();
				EzLogger.error(e);
			}
		}else{ 
			// 멀티파트 wrapping 체크(ez.file.store)
			
			if( "use".equals(EzPropertieUtil.getProperty("ez.file.store")) == true ){  // file store
				// File-store mode replaces the request with a MultipartWrapper for multipart
				// bodies; that wrapper then takes precedence over the EzHttpServletRequest chosen
				// above.
				MultipartWrapper multipart = null;
				String contentType = httpRequest.getHeader("Content-Type");
				if(contentType != null && contentType.startsWith("multipart/form-data")) {

					// 파일 사이즈 제한
					int maxFileSize = 1;
					try{
						// A missing or non-numeric size falls back to 1.
						maxFileSize = Integer.parseInt(EzPropertieUtil.getProperty("ez.file.store.upload.size.max"));
					}catch(NumberFormatException e){
						maxFileSize = 1;
					}

					String path = EzPropertieUtil.getProperty("ez.file.store.upload.path");
					String encoding = EzPropertieUtil.getProperty("ez.file.store.upload.encoding");

					multipart = new MultipartWrapper(httpRequest, path, maxFileSize, encoding);
				} 
				chain.doFilter((multipart != null ? multipart : filteredRequest), ezHttpServletResponse);
				// The buffer is flushed before the Content-Disposition header is read, so the
				// saved copy holds the full response.
				ezHttpServletResponse.flushBuffer();

				// 다운로드 부분 로깅
				String contentDisposition = httpResponse.getHeader("Content-Disposition");
				if( contentDisposition != null ){
					// 다운로드 작동. 
					if( httpResponse.getHeader("Content-Disposition").startsWith("attachment") == true ){
						String[] temp = contentDisposition.split(";");
						String filename = "";
						for(int ta = 0; ta < temp.length; ta++){
							String s = temp[ta];
							if( s.toLowerCase().trim().startsWith("filename") == true ){
								// Strips "filename=" and all quotes, e.g. ` filename="a%20b.txt"`
								// becomes ` a%20b.txt`, which is then URL-decoded to ` a b.txt`;
								// the result is trimmed when the path is built.
								filename = s.replaceFirst("filename=", "").replaceAll("\"", "").replaceAll("'", "");
								if( filename.contains("%") == true ){
									filename = URLDecoder.decode(filename, EzPropertieUtil.getProperty("ez.file.store.download.encoding"));
								}
							}
						}
						
						// 다운로드 응답 내용을 파일로 저장
						
						String downloadPath = EzPropertieUtil.getProperty("ez.file.store.download.path");
						File downloadDir = new File(downloadPath + File.separator);
						File responseBody = new File(downloadPath + File.separator + filename.trim());
						// The file is written only when its canonical path lies strictly inside
						// the download folder, so names such as "../x" or an empty name are
						// refused.
						if( isInsideFolder(downloadDir, responseBody) == true ){
							// closed even when writing fails
							try( FileOutputStream fos = new FileOutputStream(responseBody) ){
								fos.write(ezHttpServletResponse.getCopy());
								fos.flush();
							}
						}else{
							EzLogger.info("EzFilter download file name out of store path : " + filename);
						}
					}
				}
			}else{  // 기존 처리(ez.file.store not use)
				
				chain.doFilter(filteredRequest, ezHttpServletResponse);
			}
		}

		// 로그데이터 세팅
		try {
			
			long afterDoFilter = System.currentTimeMillis();

			// getOutputStream 후 getWriter로 쓰고 flush하지 않은 글자를 클라이언트와 복사본으로 보낸다.
			ezHttpServletResponse.flushWriter();

			// response check
			if( validateAfter(ezHttpServletResponse) == true ){
				
				// Because filteredRequest may be the unwrapped request, this cast assumes an HTTP
				// request; a failure is swallowed by the catch below.
				doLog((HttpServletRequest)filteredRequest, ezHttpServletResponse, count);
			}

			if( "use".equals(EzPropertieUtil.getProperty("ez.print.session.info")) ){
				
				EzSessionUtil.printSessionInfo(httpRequest);
			}

			if( "use".equals(EzPropertieUtil.getProperty("ez.print.object.info")) ){
				
				EzSessionUtil.printObjectInfo(httpRequest);
			}

			if( "use".equals(EzPropertieUtil.getProperty("ez.print.request.header")) ){
				
				EzSessionUtil.printRequestHeader(httpRequest);
			}
			
			// filter logging
			String requestURI = httpRequest.getRequestURI();
			long endTime = System.currentTimeMillis();
			// Measures only the time spent on logging after the chain, not the request itself.
			EzLogger.debug("filter logging : " + (endTime - afterDoFilter) + " - "+requestURI);
			
			if( printContentType == true ){
				String contentType = ezHttpServletResponse.getContentType();
				EzLogger.debug("[Response Content Type] : " + contentType + " - "+requestURI);
			}

		} catch (Exception e) {}

	}

	/**
	 * request event 체크.
	 * @param request
	 * @return
	 */
	private boolean validateBefore(ServletRequest request){

		// Assumes an HTTP request; any other request type throws ClassCastException out of
		// doFilter.
		HttpServletRequest httpRequest = (HttpServletRequest)request;

		// 모니터 agent check
		String ezMonAgent = EzPropertieUtil.getProperty("ez.mon.agent");
		if( "use".equals(ezMonAgent) == false ) { return false; }

		// request url
		String requestURI = httpRequest.getRequestURI();

		// exclude URL
		if( requestURI.matches("(.*\\.js|.*\\.css|.*\\.jpg|.*\\.gif|.*\\.png)") == true ){
			// Static resources (.js, .css, .jpg, .gif, .png) are never logged.
			return false;
		}

		// off line 처리 
		String offlineWrite = EzPropertieUtil.getProperty("ez.offline.write");
		// Any non-empty offline directory bypasses the host check and the include/exclude URL
		// rules that follow.
		if( "".equals(offlineWrite) == false ){
			// offline write mode, skip network check
			return true;
		}else{
			// network check
			if( EzSendSSLUtil.MainHostChk == false && EzSendSSLUtil.SubHostChk == false ){
				// With neither log host reachable, nothing is captured.
				return false;
			}
		}

		// include URL
		String includeUrl = EzPropertieUtil.getProperty("ez.include.url");
		if( includeUrl != null && includeUrl.length() > 0 ){
			if( requestURI.matches(includeUrl) == false ){
				return false;
			}
		}

		// exclude URL
		String excludeUrl = EzPropertieUtil.getProperty("ez.exclude.url");
		// "ez.exclude.url" must be non-null here, or matches throws.
		if( requestURI.matches(excludeUrl) == true ){
			return false;
		}

		return true;
	}

	/**
	 * response event 체크.
	 * @param response
	 * @return
	 */
	private boolean validateAfter(ServletResponse response){

		// result check
		if( (response instanceof EzHttpServletResponse) == false ){
			return false;
		}
		
		String contentType = response.getContentType();
		if( contentType == null ){ contentType = "text/html"; }  // response type

		// Only a content type that contains one of the configured response types passes.
		for(int i = 0; i < ezResponseTypeArr.length; i++)
			if( contentType.toLowerCase().indexOf(ezResponseTypeArr[i]) > -1 ){
				return true;
			}

		return false;
	}

	/**
	 * 로거 큐 삽입 쓰레드 실행.
	 * @param request
	 * @param response
	 * @param count
	 */
	private void doLog(HttpServletRequest request, EzHttpServletResponse response, int count) {

		try {

			// log data setting object
			EzMonLog ezMonLog = new EzMonLog();

			// sql data processing
			if( "use".equals(EzPropertieUtil.getProperty("ez.collect.sql")) ){

				// get SQL array list
				List<EzMonLogSQL> sqlList = EzSQLCollector.removePopSQList();

				// set SQL list
				ezMonLog.setSqlResult(sqlList);

				if( "use".equals(EzPropertieUtil.getProperty("ez.collect.sql.print")) ){
					// logging query data
					for(EzMonLogSQL logSQL : sqlList){
						EzLogger.debug("SQL : " + logSQL.getSql());

						Map pstmtParams = logSQL.getPstmtParams();
						Iterator keyIter = pstmtParams.keySet().iterator();
						while(keyIter.hasNext()){
							// Parameter keys are expected to be Integer indexes; any other key
							// type throws, and the whole log is dropped silently.
							int key = (Integer)keyIter.next();
							Object value = pstmtParams.get(key);
							EzLogger.debug("PARAM : " + key + ", " + value);
						}

						List result = logSQL.getResult();
						StringBuilder sb2 = new StringBuilder();
						for(int i = 0; i < result.size(); i++){
							String columnName = (String)result.get(i);
							sb2.append( ( i == 0 ? columnName : "," + columnName)  );
						}
						EzLogger.debug("COLUMN : " + sb2.toString());


						EzRowSetList ezRowSetList = logSQL.getEzRowSetList();
						List rowSetList = ezRowSetList.getRowSetList();
						for(int i = 0; rowSetList.size() > i; i++){
							StringBuilder sb = new StringBuilder();
							EzRowSet rowSet = (EzRowSet)rowSetList.get(i);
							List valueList = rowSet.getColumnList();
							for(int j = 0; valueList.size() > j; j++){
								sb.append( (j == 0 ?  valueList.get(j) : "," + valueList.get(j)) );  
							}
							// Rows whose values join to an empty string are not printed.
							if( sb.toString().equals("") == false ){
								EzLogger.debug("RESULT : " + sb.toString());
							}
						}

					} 
				}
			}

			// log data setting
			ezMonLog.setReqInfo(request);
			// The SQL list is taken before request/response data, and the list is cleared per
			// request by initSQLList in doFilter.
			ezMonLog.setRespInfo(response);

			EzMonWork work = new EzMonWork(ezMonLog);
			work.setRecvBuff(socketRecvBuff); 
			work.setSendBuff(socketSendBuff);

			// async log
			pool.execute(work);  

		}catch(AleadyClosedException e){

		}catch(Exception e){
			
		}

	}
	
	/**
	 * URL 로깅 처리.
	 * @param request
	 * @param response
	 */
	private void doLogOnlyUrl(HttpServletRequest request, HttpServletResponse response) {

		try { 

			// log data setting object
			EzMonLog ezMonLog = new EzMonLog();

			// log data setting
			ezMonLog.setReqUrl(request.getRequestURL().toString());
			ezMonLog.setReqInfo(request);
			ezMonLog.setResponseCharacterEncoding(response.getCharacterEncoding());
			ezMonLog.setResponseByteArray(new byte[0]);

			EzMonWork work = new EzMonWork(ezMonLog);
			work.setRecvBuff(socketRecvBuff); 
			work.setSendBuff(socketSendBuff);

			// async log
			pool.execute(work);  

		}catch(AleadyClosedException e){

		}catch(Exception e){
			
		}

	}

	/**
	 * 쓰레드풀 모니터 쓰레드 실행. 
	 */
	private void executeThreadMonitor(){
		if(pool != null){
			tm = new ThreadMonitor(pool);
			Thread tmThread = new Thread(tm);
			tmThread.setName("PoolMonitorThread");
			tmThread.start();
		}
	}

	@Override
	public void destroy() {
		
		// The monitor stops at its next loop check, up to one monitor term later; the pool is
		// closed right away.
		if( tm != null ){ tm.shutdown(); }
		if( pool != null ){
			try{
				pool.close();
			}catch(Exception e){}
		}
	}
	
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if( basePath.endsWith(File.separator) == false ){
			basePath = basePath + File.separator;
		}
		// The trailing separator stops a sibling folder like "/data2" from matching "/data"; the
		// length check refuses the folder itself.
		return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
	}

	private String getValueWithSearchKey(String inData, String searchKey){
		String ret = "";
		if( inData == null || "".equals(inData) || inData.length() <= 0 ) return ret;
		int idx1 = inData.indexOf(searchKey);
		
		int idx2 = inData.length();
		// When searchKey is absent, idx1 is -1, so the substring starts at searchKey.length() - 1
		// and does not return "".
		ret = inData.substring(idx1 + searchKey.length(), idx2);
		
		return ret;
	}
}
