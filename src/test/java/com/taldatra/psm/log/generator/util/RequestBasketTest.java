/*
 * Checks how EzRequestLogger.loggingStart and loggingEnd work with EzDataBasket, which stores one
 * EzMonLog per thread name. Start stores the request's URL and address when the context path
 * matches ez.mon.context. End removes the entry only once it holds a SQL. The second test has four
 * threads add 5000 distinct keys each, all at once, and expects all 20000 to remain.
 */
package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The application's own start and end calls around a request. */
class RequestBasketTest {

	@Test
	void entryGetsTheRequestInfoAndLeavesOnceItHoldsSql() {
		// Must be set before loggingStart, since it decides which context paths are logged.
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
		// The proxy's URL has no query, so the expected "?q=1" must come from getParameterMap.
		assertEquals("http://localhost/app/list.do?q=1", data.getReqUrl());
		assertEquals("127.0.0.1", data.getReqIp());

		EzRequestLogger.loggingStart(request("/other"), null);
		// Zero needs both the removal above and "/other" not matching "/app", because the basket
		// is static and shared.
		assertEquals(0, EzDataBasket.size());
	}

	@Test
	void concurrentRequestThreadsKeepEveryEntry() throws Exception {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String name = "worker-" + t + "-";
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					// Keys such as "worker-2-4999" are unique across threads, so any put lost to a
					// race would show as a size under 20000.
					EzDataBasket.setData(name + i, "http://localhost/app");
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		int size = EzDataBasket.size();
		// Cleared before asserting, so a failure does not leave entries in the shared basket for
		// other tests.
		EzDataBasket.clearData();
		assertEquals(20000, size);
	}

	private static HttpServletRequest request(String context) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getContextPath": return context;
					case "getRequestURI": return context + "/list.do";
					// The servlet API returns the URL as a StringBuffer, so a String here would
					// fail the cast.
					case "getRequestURL": return new StringBuffer("http://localhost" + context + "/list.do");
					case "getParameterMap": return Map.of("q", new String[] {"1"});
					case "getHeaderNames": return Collections.emptyEnumeration();
					case "getRemoteAddr": return "127.0.0.1";
					default: return null;
					}
				});
	}
}
