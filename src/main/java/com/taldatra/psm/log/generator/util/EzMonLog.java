/*
 * Gathers monitoring data for one HTTP request into a serializable record and renders it as one
 * JSON object string. The constructor stamps the start time. setReqInfo then fills the client IP,
 * the URL with body and parameters, the end time, the user ID, the request header block and a copy
 * of the request body. setRespInfo adds the response body copy, its character encoding and its
 * header block, and addMonSqlObj collects SQL entries. Configuration properties read through
 * EzPropertieUtil decide where the IP and user ID come from and which content types get their body
 * appended to the URL.
 */
package com.taldatra.psm.log.generator.util;

import com.taldatra.psm.log.generator.wrapper.EzHttpServletRequest;
import com.taldatra.psm.log.generator.wrapper.EzHttpServletResponse;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EzMonLog  implements Serializable {

	private static final long serialVersionUID = 2547062131870843089L;

	private String threadId; // 요청 헤더 정보

	/**
	 * Starts empty; setRespInfo fills it with the response header block, one "name: value" CRLF
	 * line per header, when the response is an EzHttpServletResponse.
	 */
	private String sessionId = "";

	private String reqContext = "";

	private String reqUrl = "";

	private String reqIp = "";

	private String reqId = "";

	private String reqStartTime = "";

	private String reqEndTime = "";

	private String reqEmpCd = "";

	/**
	 * Read from configuration once per instance, at construction, and written into the JSON by
	 * toString; gzipEncoding below is set the same way.
	 */
	private String sysCd = EzPropertieUtil.getProperty("ez.system.code");

	private List<EzMonLogSQL> sqlResult = new ArrayList<EzMonLogSQL>();

	private String responseResult;

	private byte[] requestByteArray;

	private byte[] responseByteArray;

	private String gzipEncoding = EzPropertieUtil.getProperty("ez.response.text.gzip");

	private String responseCharacterEncoding;

	// 생성자
	public EzMonLog() {
		// Only the start time is set here; setReqInfo sets the end time, so the two bracket object
		// creation and request capture.
		this.setReqStartTime();
	}

	/**
	 * Tries four proxy headers in order, then the socket address, skipping any that are null,
	 * empty or "unknown" in any case; a multi-hop X-Forwarded-For value is returned whole, commas
	 * included.
	 */
	public String getClientIpAddr(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))	ip = request.getHeader("Proxy-Client-IP");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))	ip = request.getHeader("WL-Proxy-Client-IP");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))	ip = request.getHeader("HTTP_CLIENT_IP");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))	ip = request.getHeader("HTTP_X_FORWARDED_FOR");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip))	ip = request.getRemoteAddr();

		return ip;
	}

	/**
	 * 요청 정보를 저장한다.
	 * @param req 요청정보
	 */
	public void setReqInfo(HttpServletRequest req) {
		if(req != null){

			try{
				// 이상행위패턴 결과를 세션에서 가져온다.

				this.setResultContentFromSessionInfo(req);


				// 요청 URL
				this.reqUrl = req.getRequestURL().toString();
				// Referer may be absent, so reqContext can become null here; toString checks for
				// null before replacing quotes.
				this.reqContext = req.getHeader("Referer");

				// A configured custom header wins outright; otherwise the proxy-header search runs
				// only when ez.client.ip.search is "use".
				if(!"".equals(EzPropertieUtil.getProperty("ez.client.ip.custom.header"))) {
					this.reqIp = req.getHeader(EzPropertieUtil.getProperty("ez.client.ip.custom.header"));
				}else {
					if(EzPropertieUtil.getProperty("ez.client.ip.search") != null && EzPropertieUtil.getProperty("ez.client.ip.search").equals("use")){
						this.reqIp = getClientIpAddr(req);
					}
				}


				// A non-empty IP found in the configured session attributes overrides any
				// header-derived IP.
				if(EzPropertieUtil.getProperty("ez.client.session.ip") != null){
					String tmpReqIp = this.getReqIpBySessionInfo(req);
					if(tmpReqIp != null && !"".equals(tmpReqIp)) {
						this.reqIp = tmpReqIp;
					}
				}

				// 요청자 클라이언트 IP
				if(this.reqIp == null || "".equals(this.reqIp)) {
					this.reqIp = req.getRemoteAddr();
				}



				// 요청자 접속 URL
				this.setRequestUrl(req);

				// Stamped after the URL is built, so the end time covers IP lookup and URL
				// building but not the header loop below.
				this.setReqEndTime();


				// Cookie mode sets both reqId and reqEmpCd from one cookie; any other value, or no
				// value, reads them from session attributes.
				if(EzPropertieUtil.getProperty("ez.req.id.type") != null && "cookie".equals(EzPropertieUtil.getProperty("ez.req.id.type"))) {
					this.setReqCookieInfo(req);
				}else {
					this.setReqSessionInfo(req);
				}


				// 요청자 사번, 주민번호 등 유니크한 사용자 ID
				if("".equals(this.reqId) || this.reqId == null)
					this.setReqAttributeInfo(req);


				// 요청 헤더 정보
				StringBuilder sb = new StringBuilder();
				// Each header becomes a "name: value" line ending in CRLF; the whole block is
				// stored in threadId, and any exception here or earlier is swallowed, leaving the
				// fields set so far.
				Enumeration headerNames = req.getHeaderNames();
				while(headerNames.hasMoreElements()) {
					String headerName = (String)headerNames.nextElement();
					String headerValue = req.getHeader(headerName);
					sb.append(String.format("%s: %s\r\n", headerName, headerValue));
				}
				this.threadId =  sb.toString();

				// A body copy exists only when the request was wrapped by EzHttpServletRequest;
				// otherwise requestByteArray stays null.
				if(req instanceof EzHttpServletRequest){
					this.requestByteArray = ((EzHttpServletRequest)req).getCopy();
				}

			}
			catch(Exception e) {
				// 요청 정보 저장 에러
			}
		}
	}

	/**
	 * resp must not be null, because getCharacterEncoding is called on it whatever its type.
	 */
	public void setRespInfo(HttpServletResponse resp) {

		if(resp instanceof EzHttpServletResponse){
			this.responseByteArray = ((EzHttpServletResponse) resp).getCopy();
		}
		this.responseCharacterEncoding = resp.getCharacterEncoding();


		StringBuilder sb = new StringBuilder();
		// Headers come from the wrapper's own map, so only wrapped responses replace sessionId;
		// for others it keeps its prior value.
		if(resp instanceof EzHttpServletResponse) {
			Map ezHeaderMap = ((EzHttpServletResponse)resp).getEzHeaderMap();
			Iterator iter = ezHeaderMap.keySet().iterator();
			while (iter.hasNext()) {
				String headerName = (String) iter.next();
				String headerValue = (String) ezHeaderMap.get(headerName);
				sb.append(String.format("%s: %s\r\n", headerName, headerValue));
			}
			this.sessionId =  sb.toString();
		}
	}

	/**
	 * 요청 URL에 요청 본문과 파라미터를 붙여 저장한다.
	 * @param req 요청 정보
	 */
	public void setRequestUrl(HttpServletRequest req) {

		String reqParams = "";
		// A missing content type becomes "", which matches the default pattern only if the pattern
		// allows empty text.
		String reqContentType = req.getContentType() == null ? "" : req.getContentType();
		String requestContentTypeAllowed = EzPropertieUtil.getProperty("ez.request.content.type");

		// A missing or blank property falls back to a pattern matching any content type containing
		// "text" or "json", e.g. "application/json; charset=UTF-8"; String.matches needs a full
		// match, hence the surrounding ".*".
		if(requestContentTypeAllowed != null){
			if(requestContentTypeAllowed.trim().length() == 0){
				requestContentTypeAllowed = "(.*text.*|.*json.*)";
			}
		} else {
			requestContentTypeAllowed = "(.*text.*|.*json.*)";
		}

		boolean buildReqContent = false;
		// The literal "all" appends the body for every content type without any pattern test.
		if(requestContentTypeAllowed.equals("all")){
			buildReqContent = true;
		} else if(reqContentType.matches(requestContentTypeAllowed)){
			buildReqContent = true;
		}
		if(buildReqContent == true) {
			try {

				String exclude_req_body = EzPropertieUtil.getProperty("ez.exclude.url.req.body");
				// Setting ez.exclude.url.req.body to "use" keeps the body out of the URL while
				// parameters are still appended.
				if((exclude_req_body == null || !exclude_req_body.equals("use"))){

					//request body를 읽어서 URL에 추가한다.
					if(req instanceof EzHttpServletRequest){
						byte[] barr = ((EzHttpServletRequest)req).getCopy();
						// Skips null, empty, and copies whose first byte is -1; the body is
						// decoded as UTF-8 whatever the request charset.
						if(barr != null && barr.length > 0 && barr[0] != -1){
							String data = new String(barr, "UTF-8");

							// Each run of whitespace, quotes, brackets, braces and URL delimiters
							// collapses to one underscore and NUL characters are dropped, so
							// "a=1&b=2" becomes "?xml=a_1_b_2".
							data = data.replaceAll("[\r\n\t&?= /\"'><!%}{\\]\\[]{1,}", "_").replaceAll("\n", "_").replaceAll("\r", "_").replaceAll("\0", "");
							reqParams = "?xml="+data;
						}
					}
				}
				// t starts with "?", so substring(1) drops it before joining with "&": "?xml=x"
				// plus "?a=1" gives "?xml=x&a=1".
				String t = this.getRequestParams(req);
				if(t != null && t.length()>0){
					if(reqParams.length()>0){
						reqParams += "&"+t.substring(1);
					}else{
						reqParams = t;
					}
				}
			}
			catch(Exception e) {
				// 쿼리 스트링 생성 에러, 에러를 출력한다.
				e.printStackTrace();
			}
		} else {
			// Content types outside the allowed pattern contribute parameters only, never body
			// text.
			reqParams = this.getRequestParams(req);
		}
		this.reqUrl = req.getRequestURL().toString() + reqParams;
	}



	/**
	 * 요청 파라미터를 쿼리 스트링으로 만든다.
	 * @return 쿼리 스트링
	 */
	private String getRequestParams(HttpServletRequest req) {

		// Builds "&key=value" per non-empty value, then turns the first "&" into "?"; {a:["1",""],
		// b:["x\ty"]} gives "?a=1&b=x y", and an empty map gives "".
		Map parameterMap = req.getParameterMap();
		Iterator iter = parameterMap.entrySet().iterator();

		EzString reqParams = new EzString();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String)entry.getKey();

			// 파라미터 값이 여러개 일수도 있으므로 배열로 조회한다.
			String[] values = (String[])entry.getValue();
			for (int ti = 0; ti < values.length; ti++) {
				String value = values[ti];
				if("".equals(value)) continue;

				// 값에 탭, 개행, 따옴표가 포함되었을 경우 로그 정제
				value = value.replace('	',' ').replace('\n',' ').replace('\r',' ').replace('\"',
				'\'').replaceAll(" +"," ");

				// 하나의 쿼리 스트링으로 만들고
				reqParams.append("&"+ key + "=" + value);
			}
		}

		// 주의!!! 첫 개체의 "&"는 "?"로 바꾼다.
		return reqParams.toString().replaceFirst("&", "?");
	}

	/**
	 * 요청 정보 중 사번, 사용자 아이디, 주민번호 등 유니크한 사용자 값을 request.getAttribute를 통해 가져온다.
	 * @param req 요청 정보
	 */
	private void setReqAttributeInfo(HttpServletRequest req) {
		try{
			// The attribute is removed after reading, so a second call for the same request yields
			// null.
			this.reqId = (String) req.getAttribute("EzReqID");
			req.removeAttribute("EzReqID");
		}catch(Exception e){
		}
	}

	/**
	 * 요청 정보 중 사번, 사용자 아이디, 주민번호 등 유니크한 사용자 값을 세션에서 가져온다.
	 * @param req 요청 정보
	 */
	private void setReqSessionInfo(HttpServletRequest req) {
		// ez.req.id may list several session attribute names separated by "_%GS_"; every non-empty
		// value is joined with that separator, e.g. values "A1" and "u9" give "A1_%GS_u9".
		String tmp = EzPropertieUtil.getProperty("ez.req.id");
		String[] tmpArr = null;
		if(tmp != null && tmp.length() > 0) tmpArr = tmp.split("_%GS_");

		String foundId = "";
		this.reqEmpCd = "";
		if(tmpArr != null) {
			for(int i=0; i<tmpArr.length; i++) {
				foundId = (String)EzSessionUtil.getSessionAttribute(req.getSession(), tmpArr[i]);
				if(foundId != null && foundId.length() > 0) {
					if(this.reqEmpCd.length() > 0) this.reqEmpCd += "_%GS_";
					this.reqEmpCd += foundId;
				}
			}
		}
		// reqId always equals reqEmpCd after this method, and both are "" when nothing is
		// configured or found.
		this.reqId = this.reqEmpCd;
	}


	/**
	 * 요청 정보 중 이상행위패턴 감사 이력의 결과를 세션에서 조회한다.
	 * @param req 요청 정보
	 */
	private void setResultContentFromSessionInfo(HttpServletRequest req) {
		String responseResult = "";

		try{

			if(req.getSession() != null){
				responseResult = (String) EzSessionUtil.getSessionAttribute(req.getSession(), "EzResonpseResult");
			}
			EzLogger.debug("EzResonpseResult" +  "\t" + responseResult);

			// A missing attribute is stored as "", which keeps the replaceAll calls on
			// responseResult in toString from running on null.
			if(responseResult == null) responseResult = "";
		}catch(Exception e){
		}

		this.setResponseResult(responseResult);

	}


	/**
	 * 설정된 세션 속성들에서 클라이언트 IP를 조회한다.
	 * @param req 요청 정보
	 * @return 처음 발견한 IP
	 */
	private String getReqIpBySessionInfo(HttpServletRequest req) {
		// Same separator list format as ez.req.id; unlike the user-ID lookup, this stops at the
		// first non-empty value.
		String tmp = EzPropertieUtil.getProperty("ez.client.session.ip");
		String[] tmpArr = null;
		if(tmp != null && tmp.length() > 0) tmpArr = tmp.split("_%GS_");

		String foundIp = "";
		if(tmpArr != null) {
			for(int i=0; i<tmpArr.length; i++) {
				foundIp = (String)EzSessionUtil.getSessionAttribute(req.getSession(), tmpArr[i]);
				if(foundIp != null && foundIp.length() > 0) {
					return foundIp;
				}
			}
		}
		// When nothing is found this is the last lookup's result, null or "", and the caller
		// treats both as absent.
		return foundIp;
	}

	// 요청 시작 시간
	public void setReqStartTime() {
		// Produces a 14-digit local-time string; a new SimpleDateFormat per call avoids sharing
		// that non-thread-safe class.
		this.reqStartTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// 요청 종료 시간
	public void setReqEndTime() {
		this.reqEndTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// 보조 스토리지 파일에 저장할 문자열을 만든다.
	public String toString() {

		// 로그 SQL객체들
		EzString sqlLog = new EzString();
		sqlLog.append("[");
		for(int i = 0; i < this.sqlResult.size(); i++){
			if(i != 0){
				sqlLog.append(",");
			}
			sqlLog.append(this.sqlResult.get(i).toString());
		}
		sqlLog.append("]");

		// 로그
		EzString retStr = new EzString();

		// JSON 형식은 "를 특수문자로 처리하기 때문에
		// "를 '로 바꾼다.
		if(this.threadId != null) this.threadId = this.threadId.replaceAll("\"", "'");
		// These replacements write back into the fields, so after toString the getters return the
		// quote-replaced text.
		if(this.sessionId != null) this.sessionId = this.sessionId.replaceAll("\"", "'");
		if(this.reqContext != null) this.reqContext = this.reqContext.replaceAll("\"", "'");

		// 헤더의 줄바꿈, 파라미터나 쿠키의 \ 같은 값은 escapeJson으로 JSON 문자열 안에 넣는다.
		retStr.append("{\"threadId\":\"" + EzString.escapeJson(this.threadId) + "\"");
		retStr.append(",\"sessionId\":\"" + EzString.escapeJson(this.sessionId) + "\"");
		retStr.append(",\"reqContext\":\"" + EzString.escapeJson(this.reqContext) + "\"");
		retStr.append(",\"reqIp\":\"" + EzString.escapeJson(this.reqIp) + "\"");
		retStr.append(",\"reqUrl\":\"" + EzString.escapeJson(this.reqUrl) + "\"");
		retStr.append(",\"reqId\":\"" + EzString.escapeJson(this.reqId) + "\"");
		// The timestamps are written unescaped because they hold only digits, unless a caller set
		// other text through the String setters.
		retStr.append(",\"reqStartTime\":\"" + this.reqStartTime + "\"");
		retStr.append(",\"reqEndTime\":\"" + this.reqEndTime + "\"");
		retStr.append(",\"reqEmpCd\":\"" + EzString.escapeJson(this.reqEmpCd) + "\"");
		retStr.append(",\"sysCd\":\"" + EzString.escapeJson(this.sysCd) + "\"");
		retStr.append(",\"gzipEncoding\":\"" + EzString.escapeJson(this.gzipEncoding) + "\"");
		// Quotes become apostrophes and CR or LF become spaces before escaping; responseResult
		// must be non-null here, which setReqInfo arranges.
		retStr.append(",\"responseResult\":\"" + EzString.escapeJson(this.responseResult.replaceAll("\"", "'").replaceAll("\r|\n", " ")) + "\"}");

		return retStr.toString();
	}

	/**
	 * Thread Id를 반환한다.
	 * @return Thread Id를 반환한다.
	 */
	public String getThreadId() {
		return threadId;
	}

	/**
	 * EzMonLogSQL 객체를 sqlResult 컬럼에 추가한다.
	 * @param sqlObj EzMonLogSQL 객체
	 */
	public void addMonSqlObj(EzMonLogSQL sqlObj){
		this.sqlResult.add(sqlObj);
  }

	/**
	 * SQL문으로 EzMonLogSQL 객체를 만들어 sqlResult 컬럼에 추가한다.
	 * @param sql SQL문
	 */
	public void addMonSqlObj(String sql){
		EzMonLogSQL sqlObj = new EzMonLogSQL();
		sqlObj.setSql(sql);
		this.sqlResult.add(sqlObj);
  }

	/**
	 * sqlResult 컬럼의 마지막 EzMonLogSQL객체를 조회한다.
	 * @return EzMonLogSQL 객체 sqlResult 컬럼의 마지막 EzMonLogSQL객체를 조회한다.
	 */
	public EzMonLogSQL getLastMonSqlObj(){
		// On an empty list a new object is returned without being added, so changes made to it are
		// not kept in sqlResult.
		if(this.sqlResult.size() != 0){
			return this.sqlResult.get(this.sqlResult.size()-1);
		} else {
			return new EzMonLogSQL();
		}
	}

	/**
	 * sqlResult 컬럼의 크기를 조회한다.
	 * @return EzMonLogSQL 객체 sqlResult 컬럼의 크기를 반환한다.
	 */
	public int getSqlResultSize(){
		return this.sqlResult.size();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getReqContext() {
		return reqContext;
	}

	public void setReqContext(String reqContext) {
		this.reqContext = reqContext;
	}

	public String getReqUrl() {
		return reqUrl;
	}

	public void setReqUrl(String reqUrl) {
		this.reqUrl = reqUrl;
	}

	public String getReqIp() {
		return reqIp;
	}

	public void setReqIp(String reqIp) {
		this.reqIp = reqIp;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public String getReqStartTime() {
		return reqStartTime;
	}

	public void setReqStartTime(String reqStartTime) {
		this.reqStartTime = reqStartTime;
	}

	public String getReqEndTime() {
		return reqEndTime;
	}

	public void setReqEndTime(String reqEndTime) {
		this.reqEndTime = reqEndTime;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public List<EzMonLogSQL> getSqlResult() {
		return sqlResult;
	}

	public void setSqlResult(List<EzMonLogSQL> sqlResult) {
		this.sqlResult = sqlResult;
	}

	public String getReqEmpCd() {
		return reqEmpCd;
	}

	public void setReqEmpCd(String reqEmpCd) {
		this.reqEmpCd = reqEmpCd;
	}

	public String getSysCd() {
		return sysCd;
	}

	public void setSysCd(String sysCd) {
		this.sysCd = sysCd;
	}



	public String getResponseResult() {
		return responseResult;
	}

	public void setResponseResult(String responseResult) {
		this.responseResult = responseResult;
	}



	/**
	 * 요청 정보 중 사번, 사용자 아이디, 주민번호 등 유니크한 사용자 값을 쿠키에서 가져온다.
	 * @param req 요청 정보
	 */
	public void setReqCookieInfo(HttpServletRequest req) {
		Cookie[] cookie = req.getCookies();
		if(cookie != null){
			for(int inx=0; inx < cookie.length; inx++){
				EzLogger.debug("cookie[inx].getName() : " + cookie[inx].getName());

				if(cookie[inx].getName().equals(EzPropertieUtil.getProperty("ez.req.id"))){
					EzLogger.debug("cookie value : " + cookie[inx].getValue());

					this.reqId = cookie[inx].getValue();
					this.reqEmpCd = cookie[inx].getValue();
					break;
				}
			}

		}else{
			EzLogger.debug("cookie is null!!! : ");
		}
	}

	public byte[] getResponseByteArray() {
		return responseByteArray;
	}

	public void setResponseByteArray(byte[] responseByteArray) {
		this.responseByteArray = responseByteArray;
	}

	public String getGzipEncoding() {
		return gzipEncoding;
	}

	public void setGzipEncoding(String gzipEncoding) {
		this.gzipEncoding = gzipEncoding;
	}

	public String getResponseCharacterEncoding() {
		return responseCharacterEncoding;
	}

	public void setResponseCharacterEncoding(String responseCharacterEncoding) {
		this.responseCharacterEncoding = responseCharacterEncoding;
	}

	public byte[] getRequestByteArray() {
		return requestByteArray;
	}

	public void setRequestByteArray(byte[] requestByteArray) {
		this.requestByteArray = requestByteArray;
	}

}
