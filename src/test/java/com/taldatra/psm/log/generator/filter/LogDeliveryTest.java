/*
 * Checks SSL delivery failover. With nothing on the main port, the log goes to the sub host. Once
 * a server listens on the main port, the host re-check sets MainHostChk, with monitor.term set to
 * 200 ms, and the next log reaches the main host.
 */
package com.taldatra.psm.log.generator.filter;

import static com.taldatra.psm.log.generator.filter.WebApp.next;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldatra.psm.log.generator.util.EzSendSSLUtil;

import org.junit.jupiter.api.Test;

import stubs.LogServer;

/** SSL with the shipped trust store, the sub host while the main host is down, and its re-check. */
class LogDeliveryTest {

	@Test
	void sslLogGoesToTheSubHostWhileTheMainHostIsDownAndBackOnceItListens() throws Exception {
		int mainPort = WebApp.freePort();
		LogServer sub = new LogServer(0, false);
		sub.start();
		WebApp app = new WebApp(WebApp.params("log.server.port", mainPort, "log.server.sub.port", sub.port(),
				"monitor.term", 200));

		app.call("GET", "/echo?to=sub", null, null);
		assertEquals(app.url("/echo?to=sub"), next(sub).getReqUrl());

		LogServer main = new LogServer(mainPort, false);
		main.start();
		// The next call is made only after the re-check has set the main flag.
		WebApp.await(() -> EzSendSSLUtil.MainHostChk);
		app.call("GET", "/echo?to=main", null, null);
		assertEquals(app.url("/echo?to=main"), next(main).getReqUrl());
	}
}
