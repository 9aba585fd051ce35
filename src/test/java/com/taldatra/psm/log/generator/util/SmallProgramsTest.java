/*
 * Runs the main methods of EzSessionUtil and EzLogger with System.out redirected into a buffer,
 * then checks the printed text. EzPropertieUtil.main is then expected to open a command port on
 * the port given in ez.command.server.port. The stub CommandClient sends a serialized
 * CheckAgentEnable command to that port and reads the reply until the socket closes.
 */
package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import stubs.CommandClient;

/** The main methods of EzSessionUtil, EzLogger and EzPropertieUtil. */
class SmallProgramsTest {

	@Test
	void mainsParseTheSampleLogAndStartTheCommandPort() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush sends every println to the buffer. The finally block restores stdout even if a
		// main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			EzSessionUtil.main(new String[0]);
			EzLogger.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("result : 123456"), printed.toString());
		assertTrue(printed.toString().contains("[EzLogger][FATAL][main] String Msg 3"), printed.toString());
		assertFalse(printed.toString().contains("Test Msg 1"));  // debug is under the default level

		int port;
		// Port 0 lets the system pick a free port, which is closed again so the agent can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		EzPropertieUtil.setProperty("ez.command.server.port", String.valueOf(port));
		EzPropertieUtil.main(new String[0]);
		// "use" is the reply expected while the agent is enabled.
		assertEquals("use", CommandClient.send(port, "CheckAgentEnable", null));
	}
}
