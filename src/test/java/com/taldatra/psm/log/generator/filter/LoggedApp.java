package com.taldatra.psm.log.generator.filter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import stubs.LogServer;

/** EzFilter in Jetty sending to a plain stand-in log server, through one pool thread so logs keep their order. */
abstract class LoggedApp {

	static LogServer server;
	static WebApp app;

	@BeforeAll
	static void start() throws Exception {
		server = new LogServer(0, true);
		server.start();
		// no ez.log.limit.size: the default 10 MB copy limit applies
		app = new WebApp(WebApp.params("none.ssl", "true", "log.server.port", server.port(),
				"collect.sql", "use", "max.thread.cnt", 1));
	}

	@BeforeEach
	void forgetEarlierLogs() {
		// The server is shared, so it is cleared to make next() see only this test's logs.
		server.logs.clear();
	}
}
