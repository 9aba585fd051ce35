/*
 * Checks that EzMonLog and EzMonLogSQL turn into one-line JSON that parses back to exactly the
 * values set, even when those values hold CR/LF, quotes or backslashes. It also checks that the ?
 * marks in the SQL text are filled from pstmtParams. The second test checks how EzSessionUtil
 * reads session attributes and a form value from a request. withAttributes builds proxies that
 * answer only the two attribute methods, so the code under test sees nothing but the given map.
 */
package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.jupiter.api.Test;

/** The log record as JSON text, and the values it takes from the session and the request. */
class LogRecordTest {

	@Test
	void recordsAreJsonWhateverTheClientSent() {
		EzMonLog log = new EzMonLog();
		log.setThreadId("Host: a\r\nX-Q: q\r\n");
		log.setReqIp("1.2.3.4\", \"forged\":\"x");
		log.setReqUrl("http://h/a?p=c:\\dir");
		log.setResponseResult("");
		String json = log.toString();
		// The CR/LF inside threadId must come out escaped; if they were written raw, lines() would
		// count three lines.
		assertEquals(1, json.lines().count());  // one line, for line-based log storage
		Map<?, ?> record = (Map<?, ?>) JSON.parse(json);
		assertEquals("Host: a\r\nX-Q: q\r\n", record.get("threadId"));
		assertEquals("1.2.3.4\", \"forged\":\"x", record.get("reqIp"));
		assertEquals("http://h/a?p=c:\\dir", record.get("reqUrl"));

		EzMonLogSQL sql = new EzMonLogSQL();
		sql.setSql("select * from emp where name = ? and note = ?");
		// "MAX" is set next to entries 1 and 2. The expected text below shows each ? replaced, in
		// order, by its value in single quotes.
		sql.getPstmtParams().put("MAX", 2);
		// This value holds a ? of its own, yet the expected SQL still puts 'a\\b' in the second
		// slot, so a bound value must not be taken as a new placeholder.
		sql.getPstmtParams().put(1, "who?");
		sql.getPstmtParams().put(2, "a\\b");
		sql.getResult().add("NA\"ME");
		sql.toString();  // a second call binds the same values again
		record = (Map<?, ?>) JSON.parse(sql.toString());
		assertEquals("select * from emp where name = 'who?' and note = 'a\\b'", record.get("sql"));
		// Jetty's JSON parses arrays as Object[], hence the cast.
		assertArrayEquals(new Object[] {"NA\"ME"}, (Object[]) record.get("result"));
	}

	@Test
	void sessionAndRequestValuesBelongToTheirOwnRequest() {
		// The property is global and stays set for later tests; with it at 2, "12345" is expected
		// back as "345".
		EzPropertieUtil.setProperty("ez.req.id.cut", "2");
		HttpSession session = withAttributes(HttpSession.class, Map.of("id", "12345", "emp", Map.of("no", "7")));
		assertEquals("345", EzSessionUtil.getSessionAttribute(session, "id"));
		assertNull(EzSessionUtil.getSessionAttribute(session, "absent"));
		// A non-string attribute is expected back equal to the stored map.
		assertEquals(Map.of("no", "7"), EzSessionUtil.getSessionAttribute(session, "emp"));

		String form = "<form><Dataset OPTR_PSN_NO=\"777\">Clerk</Dataset></form>";
		assertEquals("777", EzSessionUtil.getSessionNH(withAttributes(HttpServletRequest.class, Map.of("form", form))));
		// A request without a form with OPTR_PSN_NO gives the empty string, not null.
		assertEquals("", EzSessionUtil.getSessionNH(withAttributes(HttpServletRequest.class, Map.of("note", "text"))));
	}

	/** A session or request holding these attributes. */
	private static <T> T withAttributes(Class<T> type, Map<String, Object> attributes) {
		// Any method other than the two attribute methods returns null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getAttribute": return attributes.get(args[0]);
			case "getAttributeNames": return Collections.enumeration(attributes.keySet());
			default: return null;
			}
		}));
	}
}
