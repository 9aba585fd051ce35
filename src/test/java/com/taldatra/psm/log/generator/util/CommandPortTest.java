/*
 * Tests the command ports through the CommandClient stub. EzPropertieUtil's command server is
 * given a port that is already taken and must answer on the next one. It answers checks, sets
 * properties and turns the agent off. The standalone CommandServer sets system properties. Both
 * get a stream holding a non-CommandObj object, which must get no answer and leave later commands
 * working.
 */
package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

import stubs.CommandClient;

/** The command port that reads and sets settings, and the plain CommandServer. */
class CommandPortTest {

	@Test
	void commandPortAnswersAndSetsSettingsOnTheNextFreePort() throws Exception {
		// Keeping this socket open keeps the configured port busy, so the server must take the
		// next port.
		try (ServerSocket taken = new ServerSocket(0)) {
			EzPropertieUtil.setProperty("ez.command.server.port", String.valueOf(taken.getLocalPort()));
			EzPropertieUtil.startCommandServer();
			int port = taken.getLocalPort() + 1;

			assertEquals("use", CommandClient.send(port, "CheckAgentEnable", null));
			EzDataBasket.setData("worker-1", "http://127.0.0.1/app");
			// Turning the agent off answers "true" and empties EzDataBasket, which drops the entry
			// added just before.
			assertEquals("true", CommandClient.send(port, "ez.mon.agent", "nouse"));
			assertEquals(0, EzDataBasket.size());
			assertEquals("nouse", CommandClient.send(port, "CheckAgentEnable", null));
			assertEquals("9", CommandClient.send(port, "ez.max.thread.cnt", "9"));
			// A value set through the port is visible through getProperty.
			assertEquals("9", EzPropertieUtil.getProperty("ez.max.thread.cnt"));

			assertEquals(-1, sendOtherObject(port));
			assertEquals("nouse", CommandClient.send(port, "CheckAgentEnable", null));
		}
	}

	@Test
	void plainCommandServerSetsSystemProperties() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs in a daemon thread so the test goes on and the thread does not keep the JVM alive.
		Thread server = new Thread(() -> CommandServer.startServer(port));
		server.setDaemon(true);
		server.start();

		// Retries while the connection is refused, until the server thread listens.
		assertEquals("true", sendWhenListening(port, "chkStatus"));
		assertEquals("true", CommandClient.send(port, "ez.test.flag", "on"));
		assertEquals("on", System.getProperty("ez.test.flag"));

		assertEquals(-1, sendOtherObject(port));  // a bad stream closes that connection only
		assertEquals("true", CommandClient.send(port, "chkStatus", null));
	}

	/** A stream holding another class than CommandObj gets no answer: a time-out, or the connection closed. */
	private static int sendOtherObject(int port) throws Exception {
		try (Socket sock = new Socket("127.0.0.1", port)) {
			// The 500 ms read time-out bounds the wait for an answer that must not come.
			sock.setSoTimeout(500);
			ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
			out.writeObject(Integer.valueOf(1));
			out.flush();
			// read gives -1 when the peer closes; a time-out or socket error also maps to -1
			// below.
			return sock.getInputStream().read();
		} catch (SocketTimeoutException | SocketException noAnswer) {
			return -1;
		}
	}

	private static String sendWhenListening(int port, String type) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return CommandClient.send(port, type, null);
			} catch (ConnectException notYet) {
				// Gives up after 51 tries, about five seconds of 100 ms sleeps.
				if (i == 50) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
	}
}
