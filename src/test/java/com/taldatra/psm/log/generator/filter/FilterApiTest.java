package com.taldatra.psm.log.generator.filter;

import static com.taldatra.psm.log.generator.filter.WebApp.next;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldatra.psm.log.generator.util.EzMonLog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LogServer;

/** An application without the filter logs through EzFilterAPI, set up by -Dez.propertie.path. */
class FilterApiTest {

	@Test
	void doLogSendsTheGivenBodyWithTheRequestInfo(@TempDir Path dir) throws Exception {
		LogServer server = new LogServer(0, true);
		server.start();
		Path settings = Files.writeString(dir.resolve("ez.properties"), "ez.none.ssl=true\n"
				+ "ez.log.server.port=" + server.port() + "\nez.command.server.port=" + WebApp.freePort()
				+ "\nez.system.code=API\n");
		// Set before the WebApp starts and before the first call reaches the API.
		System.setProperty("ez.propertie.path", settings.toString());
		WebApp app = new WebApp(null);

		app.call("GET", "/api?x=1", null, null);

		EzMonLog log = next(server);
		assertEquals(app.url("/api?x=1"), log.getReqUrl());
		// Decoding with the charset the log records keeps the non-ASCII é intact only if both
		// sides agree.
		assertEquals("api body \u00e9", new String(log.getResponseByteArray(), log.getResponseCharacterEncoding()));
		assertEquals("API", log.getSysCd());
	}
}
