/*
 * Brackets one HTTP request for log collection, keyed by the current thread's name in
 * EzDataBasket. Both methods act only when ez.mon.agent is exactly "use" and the request's context
 * passes EzMonUtil.chkContext. loggingStart registers the request URL; loggingEnd looks the entry
 * up again, so both must run on the same thread.
 */
package com.taldatra.psm.log.generator.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 요청 단위로 업무 로그 수집을 시작하고 종료한다.
 */
public class EzRequestLogger {
	
	/**
	 * 요청이 들어왔을 때  초기 작업수행
	 * @param request
	 * @param response
	 * 
	 */
	public static void loggingStart(HttpServletRequest request, HttpServletResponse response){
		String ezMonAgent = EzPropertieUtil.getProperty("ez.mon.agent");
		boolean contextCheck = EzMonUtil.chkContext(request.getContextPath(), EzPropertieUtil.getProperty("ez.mon.context"));
		
		if("use".equals(ezMonAgent) && contextCheck){
			// The whole URI must match. For example, "/app/main.css" is skipped, while
			// "/app/main.do" is logged. getRequestURI carries no query string, so "?v=1" does not
			// defeat the match.
			if(request.getRequestURI().matches("(.*\\.js|.*\\.css|.*\\.jpg|.*\\.gif|.*\\.png)")) return;
			
			String tId = Thread.currentThread().getName();
			EzDataBasket.setData(tId, request.getRequestURL().toString());
			EzLogger.debug("REQUEST INFO ::Tid("+ tId +") CONTEXT(" + request.getContextPath() + ") URI(" + request.getRequestURI() + ")");
		}
	}
	
	/**
	 * 요청 처리가 끝났을 때 작업 수행
	 * @param request
	 * @param response
	 */
	public static void loggingEnd(HttpServletRequest request, HttpServletResponse response){
		String ezMonAgent = EzPropertieUtil.getProperty("ez.mon.agent");
		if("use".equals(ezMonAgent) && EzMonUtil.chkContext(request.getContextPath(), EzPropertieUtil.getProperty("ez.mon.context"))){
			if(request.getRequestURI().matches("(.*\\.js|.*\\.css|.*\\.jpg|.*\\.gif|.*\\.png)")) return;
			String tId = Thread.currentThread().getName();
			EzMonLog data = EzDataBasket.getData(tId);
			// Only an entry holding at least one SQL result is given the request details and
			// removed from the basket.
			if(data != null && data.getSqlResult().size() > 0){
				EzMonLog ezMonLog = new EzMonLog();
				ezMonLog.setReqUrl(request.getRequestURL().toString());
				EzLogger.debug("REQUEST CALLBACK INFO :: DS("+EzDataBasket.size()+") Tid(" + tId + ") CONTEXT(" 
						+ request.getContextPath() + ") URI(" + request.getRequestURI() + ")");
				data.setReqInfo(request);
				EzDataBasket.removeData(tId);
			}
		}
	}
}
