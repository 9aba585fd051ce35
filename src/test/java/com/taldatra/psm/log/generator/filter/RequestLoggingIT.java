/*
 * Agent-run integration tests of what EzFilter sends through LoggedApp's shared log server. They
 * cover the URL, request and response bodies, client IP and captured SQL of a monitored request.
 * They also check that a response outside the logged types gives no log, that a writer taken after
 * the output stream still reaches client and log, and which header the client IP comes from.
 */
package com.taldatra.psm.log.generator.filter;

import static com.taldatra.psm.log.generator.filter.WebApp.next;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldatra.psm.log.generator.util.EzMonLog;
import com.taldatra.psm.log.generator.util.EzMonLogSQL;
import com.taldatra.psm.log.generator.util.EzPropertieUtil;
import com.taldatra.psm.log.generator.util.EzRowSet;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Under the agent (failsafe): EzFilter in Jetty sends each monitored request's log to the stand-in. */
class RequestLoggingIT extends LoggedApp {

	@Test
	void monitoredRequestLogsUrlParametersBodyResponseAndSql() throws Exception {
		WebApp.Response resp = app.call("POST", "/query?name=kim", "text/plain", "hello body".getBytes(UTF_8));

		EzMonLog log = next(server);
		// The logged URL carries an added xml parameter holding the body, with the space turned
		// into an underscore, ahead of name=kim.
		assertEquals(app.url("/query?xml=hello_body&name=kim"), log.getReqUrl());
		assertEquals("hello body", new String(log.getRequestByteArray(), UTF_8));
		// The servlet echoes the body, then writes one line per kim row, each ending in the
		// platform line separator.
		assertEquals(String.join(System.lineSeparator(), "hello body", "1 kim", "3 kim", ""), resp.body());
		assertEquals(resp.body(), new String(log.getResponseByteArray(), UTF_8));
		assertEquals("127.0.0.1", log.getReqIp());

		assertEquals(1, log.getSqlResult().size());
		EzMonLogSQL sql = log.getSqlResult().get(0);
		assertEquals("select id, name from emp where name = ? order by id", sql.getSql());
		assertEquals(Map.of(1, "kim"), sql.getPstmtParams());
		assertEquals(List.of("ID", "NAME"), sql.getResult());
		List<?> rows = sql.getEzRowSetList().getRowSetList();
		// The second row is id 3, so captured rows keep the query's order.
		assertEquals(List.of("3", "kim"), ((EzRowSet) rows.get(1)).getColumnList());
	}

	@Test
	void responseOutsideTheResponseTypesIsNotLogged() throws Exception {
		// /plain answers text/plain, which is not logged, so the next log in the queue must be
		// this echo.
		app.call("GET", "/plain", null, null);
		app.call("GET", "/echo?after=plain", null, null);

		assertEquals(app.url("/echo?after=plain"), next(server).getReqUrl());
	}

	@Test
	void writerTakenAfterTheOutputStreamReachesClientAndLog() throws Exception {
		assertEquals("stream writer", app.call("GET", "/stream?type=text/html", null, null).body());
		assertEquals("stream writer", new String(next(server).getResponseByteArray(), UTF_8));
		// text/plain still reaches the client; no log is awaited for it.
		assertEquals("stream writer", app.call("GET", "/stream?type=text/plain", null, null).body());
	}

	@Test
	void clientIpFromTheCustomHeaderElseFromTheForwardedChain() throws Exception {
		String[] headers = {"X-Client-IP", "203.0.113.7", "X-Forwarded-For", "198.51.100.9"};
		// When set, the custom header wins over X-Forwarded-For.
		EzPropertieUtil.setProperty("ez.client.ip.custom.header", "X-Client-IP");
		app.call("GET", "/echo", null, null, headers);
		assertEquals("203.0.113.7", next(server).getReqIp());

		EzPropertieUtil.setProperty("ez.client.ip.custom.header", "");
		// With no custom header and search on, the address comes from X-Forwarded-For.
		EzPropertieUtil.setProperty("ez.client.ip.search", "use");
		app.call("GET", "/echo", null, null, headers);
		assertEquals("198.51.100.9", next(server).getReqIp());
	}
}
