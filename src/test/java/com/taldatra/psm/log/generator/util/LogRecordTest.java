package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.jupiter.api.Test;

/** Job 2's log record as JSON text. */
class LogRecordTest {

	@Test
	void recordsAreJsonWhateverTheClientSent() {
		EzMonLog log = new EzMonLog();
		log.setThreadId("Host: a\r\nX-Q: q\r\n");
		log.setReqIp("1.2.3.4\", \"forged\":\"x");
		log.setReqUrl("http://h/a?p=c:\\dir");
		log.setResponseResult("");
		String json = log.toString();
		assertEquals(1, json.lines().count());  // one line, for line-based log storage
		Map<?, ?> record = (Map<?, ?>) JSON.parse(json);
		assertEquals("Host: a\r\nX-Q: q\r\n", record.get("threadId"));
		assertEquals("1.2.3.4\", \"forged\":\"x", record.get("reqIp"));
		assertEquals("http://h/a?p=c:\\dir", record.get("reqUrl"));

		EzMonLogSQL sql = new EzMonLogSQL();
		sql.setSql("select * from emp where name = ? and note = ?");
		sql.getPstmtParams().put("MAX", 2);
		sql.getPstmtParams().put(1, "who?");
		sql.getPstmtParams().put(2, "a\\b");
		sql.getResult().add("NA\"ME");
		sql.toString();  // a second call binds the same values again
		record = (Map<?, ?>) JSON.parse(sql.toString());
		assertEquals("select * from emp where name = 'who?' and note = 'a\\b'", record.get("sql"));
		assertArrayEquals(new Object[] {"NA\"ME"}, (Object[]) record.get("result"));
	}
}
