package stubs;

import com.taldatra.psm.log.generator.util.EzMonLog;
import com.taldatra.psm.log.generator.util.EzMonLogSQL;
import com.taldatra.psm.log.generator.util.EzRowSet;
import com.taldatra.psm.log.generator.util.EzStreamSendObject;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the log receiving server, not the real one: it listens on 127.0.0.1:PORT, with SSL from the key in
 * stubs/logserver.jks (whose certificate is in the agent's trust store resource/taldatra_trust), or plain with "plain"
 * for ez.none.ssl=true. Each connection is one EzStreamSendObject stream: type 3 holds the response bytes of the next
 * log, type 1 an EzSendObject with its EzMonLog, type 4 an alive check. Every log is printed and kept in logs.
 *
 *   java -cp target/psm-agent.jar:target/jetty-runner.jar stubs/LogServer.java PORT [plain]
 */
public class LogServer extends Thread {

	private static final char[] KEY_STORE_PASSWORD = "logserver".toCharArray();

	public final BlockingQueue<EzMonLog> logs = new LinkedBlockingQueue<>();
	private final ServerSocket server;

	public LogServer(int port, boolean plain) throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (plain) {
			server = new ServerSocket(port, 50, loopback);
		} else {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream("stubs/logserver.jks")) {
				keyStore.load(in, KEY_STORE_PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, KEY_STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
		}
		setDaemon(true);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** Reads the connections one after another, so logs keep the order they were sent in. */
	public void run() {
		while (!server.isClosed()) {
			try (Socket sock = server.accept(); ObjectInputStream in = new ObjectInputStream(sock.getInputStream())) {
				byte[] response = null;
				while (true) {
					EzStreamSendObject esso;
					try {
						esso = (EzStreamSendObject) in.readObject();
					} catch (EOFException end) {
						break;
					}
					if (esso.getSendType() == EzStreamSendObject.SENDTYPE_WRITEBARR) {
						response = esso.getWriteArrayB();
					} else if (esso.getSendType() == EzStreamSendObject.SENDTYPE_EZSENDOBJECT) {
						EzMonLog log = esso.getSendObject().getEzMonLog();
						print(log, response != null ? response : log.getResponseByteArray());
						logs.add(log);
						response = null;
					}
				}
			} catch (Exception e) {
				if (!server.isClosed()) {
					System.out.println("[LogServer] connection failed: " + e);
				}
			}
		}
	}

	private static void print(EzMonLog log, byte[] response) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("[LogServer] log ").append(log.getReqUrl()).append('\n');
		sb.append("  client ip  : ").append(log.getReqIp()).append('\n');
		sb.append("  request id : ").append(log.getReqId()).append('\n');
		for (EzMonLogSQL sql : log.getSqlResult()) {
			sb.append("  SQL        : ").append(sql.getSql()).append('\n');
			sb.append("    params   : ").append(sql.getPstmtParams()).append('\n');
			sb.append("    columns  : ").append(sql.getResult()).append('\n');
			for (Object row : sql.getEzRowSetList().getRowSetList()) {
				sb.append("    row      : ").append(((EzRowSet) row).getColumnList()).append('\n');
			}
		}
		String encoding = log.getResponseCharacterEncoding() == null ? "UTF-8" : log.getResponseCharacterEncoding();
		sb.append("  response   : ").append(response == null ? "" : new String(response, encoding));
		System.out.println(sb);
	}

	public static void main(String[] args) throws Exception {
		boolean plain = args.length > 1 && "plain".equals(args[1]);
		LogServer server = new LogServer(Integer.parseInt(args[0]), plain);
		System.out.println("[LogServer] listening on 127.0.0.1:" + server.port() + (plain ? " (plain)" : " (SSL)"));
		server.run();
	}
}
