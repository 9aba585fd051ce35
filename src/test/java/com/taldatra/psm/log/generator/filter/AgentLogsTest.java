/*
 * Checks that with log level 4 and file writing on, the filter's info output lands in EzLogger.log
 * inside the temporary folder. That output includes object info from the session and request
 * headers. Debug lines must stay out, and one failed log send must leave exactly one EzError_
 * file.
 */
package com.taldatra.psm.log.generator.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The filter's debug prints and the agent's levelled log and error files. */
class AgentLogsTest {

	@Test
	void printsAndErrorsGoToTheAgentsLogFiles(@TempDir File dir) throws Exception {
		// Both log ports come from freePort and nothing listens on them, so the send fails and an
		// error file is expected.
		WebApp app = new WebApp(WebApp.params("log.server.port", WebApp.freePort(),
				"log.server.sub.port", WebApp.freePort(), "log.level", 4, "log.file.write", "use",
				"file.log.path", dir, "error.log.path", dir, "print.object.info", "use",
				"req.id", "user_%GS_emp", "print.request.header", "use"));

		app.call("GET", "/session", null, null, "X-Test", "yes");

		Path log = dir.toPath().resolve("EzLogger.log");
		// Polls for the object-info end marker before reading, because the file may not be
		// complete when call returns.
		WebApp.await(() -> Files.exists(log) && Files.readString(log).contains("[Print Object Info] [END]"));
		String lines = Files.readString(log);
		assertTrue(lines.contains("[EzLogger][INFO]"));
		// The map {no=7}, stored in the session by /session, printed entry by entry.
		assertTrue(lines.contains("[Map Key] : no [Map Value] : 7"), lines);
		assertTrue(lines.contains("[Key] : X-Test, [Value] : yes"), lines);
		assertFalse(lines.contains("[DEBUG]"), lines);
		// no log host answers: that error goes to an EzError_ file
		WebApp.await(() -> dir.list((d, name) -> name.startsWith("EzError_")).length == 1);
	}
}
