package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** Job 11: the application's own start and end calls around a request. */
class RequestBasketTest {

	@Test
	void entryGetsTheRequestInfoAndLeavesOnceItHoldsSql() {
		EzPropertieUtil.setProperty("ez.mon.context", "/app");
		HttpServletRequest req = request("/app");
		String thread = Thread.currentThread().getName();

		EzRequestLogger.loggingStart(req, null);
		EzMonLog data = EzDataBasket.getData(thread);
		EzRequestLogger.loggingEnd(req, null);
		assertSame(data, EzDataBasket.getData(thread));  // no SQL yet: it stays

		data.addMonSqlObj("select 1");
		EzRequestLogger.loggingEnd(req, null);
		assertNull(EzDataBasket.getData(thread));
		assertEquals("http://localhost/app/list.do?q=1", data.getReqUrl());
		assertEquals("127.0.0.1", data.getReqIp());

		EzRequestLogger.loggingStart(request("/other"), null);
		assertEquals(0, EzDataBasket.size());
	}

	private static HttpServletRequest request(String context) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContextPath": return context;
					case "getRequestURI": return context + "/list.do";
					case "getRequestURL": return new StringBuffer("http://localhost" + context + "/list.do");
					case "getParameterMap": return Map.of("q", new String[] {"1"});
					case "getHeaderNames": return Collections.emptyEnumeration();
					case "getRemoteAddr": return "127.0.0.1";
					default: return null;
					}
				});
	}
}
