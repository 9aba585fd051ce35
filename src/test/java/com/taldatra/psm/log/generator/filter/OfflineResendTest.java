package com.taldatra.psm.log.generator.filter;

import static com.taldatra.psm.log.generator.filter.WebApp.next;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LogServer;

/** With both hosts down each log becomes a file, which ThreadMonitor sends and deletes once a host listens. */
class OfflineResendTest {

	@Test
	void offlineFileIsResentAndDeletedOnceTheMainHostListens(@TempDir File dir) throws Exception {
		int mainPort = WebApp.freePort();
		// Neither port has a listener, so the log can only be written to the offline folder.
		WebApp app = new WebApp(WebApp.params("none.ssl", "true", "log.server.port", mainPort,
				"log.server.sub.port", WebApp.freePort(), "offline.write", dir, "monitor.term", 200));

		app.call("GET", "/echo?offline=1", null, null);
		WebApp.await(() -> dir.list().length == 1);
		for (int i = 0; i < 9; i++) {  // unreadable files: most likely some are listed ahead of the log
			Files.writeString(dir.toPath().resolve("bad" + i), "not a log");
		}

		LogServer main = new LogServer(mainPort, true);
		main.start();
		assertEquals(app.url("/echo?offline=1"), next(main).getReqUrl());
		// Only the log's file is removed, and the nine unreadable ones stay. Reading them must not
		// stop the resend.
		WebApp.await(() -> dir.list().length == 9);
	}
}
