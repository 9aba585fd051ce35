package com.taldatra.psm.log.generator.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldatra.psm.log.generator.util.EzMonLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stubs.LogServer;

/** Embedded Jetty 8 (Servlet 3.0) on 127.0.0.1 with EzFilter over /app/*, and the calls the tests make. */
class WebApp {

	/**
	 * The body is decoded as UTF-8, and for status 400 or above it comes from the error stream.
	 */
	record Response(int status, String body) {}

	/**
	 * Read after start, once the connector has bound its listening port.
	 */
	final int port;

	/** @param initParams EzFilter's init-params, or null for no filter */
	WebApp(Map<String, String> initParams) throws Exception {
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		// A null argument installs no filter, which the API test needs.
		if (initParams != null) {
			FilterHolder filter = new FilterHolder(EzFilter.class);
			filter.setInitParameters(initParams);
			// The filter runs only on REQUEST dispatches, for every path under /app.
			context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		}
		context.addServlet(new ServletHolder(new AppServlet()), "/*");
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
	}

	/**
	 * headers holds name, value pairs, so its length must be even.
	 */
	Response call(String method, String path, String contentType, byte[] body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		c.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			// Writing the body marks the request as carrying output; the exchange happens at
			// getResponseCode.
			c.getOutputStream().write(body);
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on 4xx and 5xx statuses, so those are read
		// from the error stream. That stream may be null, which gives an empty body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return new Response(status, in == null ? "" : new String(in.readAllBytes(), UTF_8));
	}

	String url(String path) {
		return "http://127.0.0.1:" + port + "/app" + path;
	}

	/**
	 * Values go through String.valueOf, so ints and Files become strings; for example
	 * params("log.level", 4) gives {log.level=4}.
	 */
	static Map<String, String> params(Object... keysAndValues) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
		}
		return map;
	}

	/** A loopback port that nothing listens on. */
	static int freePort() throws IOException {
		// Binding port 0 lets the OS pick a port. Closing the socket leaves that port free for a
		// later server.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The next log the stand-in log server received. */
	static EzMonLog next(LogServer server) throws InterruptedException {
		// Waits up to ten seconds, so a missing log fails the test instead of hanging it.
		EzMonLog log = server.logs.poll(10, TimeUnit.SECONDS);
		assertNotNull(log, "no log received");
		return log;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls at most 100 times with 100 ms sleeps, about ten seconds. It then asserts once
		// more, so a condition that never holds fails.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** The application behind the filter, one behaviour a path. */
	static class AppServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// Path info is the part after /app, such as "/query".
			switch (req.getPathInfo()) {
			case "/query":
				// The raw body is echoed first, then the query rows follow on the same writer.
				String body = new String(req.getInputStream().readAllBytes(), UTF_8);
				resp.getWriter().println(body);
				query(req.getParameter("name"), resp);
				break;
			case "/plain":
				resp.setContentType("text/plain");
				resp.getWriter().print("plain");
				break;
			case "/fail":
				throw new ServletException("chain failed");
			case "/session":
				req.getSession().setAttribute("emp", Map.of("no", "7"));
				break;
			case "/download":
				resp.setContentType("application/octet-stream");
				resp.setHeader("Content-Disposition", "attachment; filename=\"" + req.getParameter("name") + "\"");
				resp.getWriter().print("report body");
				break;
			case "/api":
				EzFilterAPI.getInstance().doLog(req, resp, "api body \u00e9");
				break;
			case "/stream":  // a writer taken after the output stream, not flushed
				resp.setContentType(req.getParameter("type"));
				// The output stream is taken first and the writer second, with no flush; tests
				// check that the text still arrives.
				resp.getOutputStream();
				resp.getWriter().print("stream writer");
				break;
			default: // "/echo" and "/upload": the field "field", else the body
				resp.setContentType("text/html");
				String field = req.getParameter("field");
				resp.getWriter().print(field != null ? "field=" + field : new String(req.getInputStream().readAllBytes(), UTF_8));
			}
		}

		private static void query(String name, HttpServletResponse resp) throws IOException {
			// DB_CLOSE_DELAY=-1 keeps the named in-memory database between connections. "If not
			// exists" plus merge by id make repeated calls leave exactly the rows 1 kim, 2 lee and
			// 3 kim.
			try (Connection con = DriverManager.getConnection("jdbc:h2:mem:app;DB_CLOSE_DELAY=-1")) {
				con.createStatement().execute("create table if not exists emp(id int primary key, name varchar(20))");
				con.createStatement().execute("merge into emp key(id) values (1, 'kim'), (2, 'lee'), (3, 'kim')");
				PreparedStatement ps = con.prepareStatement("select id, name from emp where name = ? order by id");
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// One line per row, for example "1 kim" and "3 kim" for name kim.
					resp.getWriter().println(rs.getString("ID") + " " + rs.getString("NAME"));
				}
			} catch (SQLException e) {
				// Wrapped because service declares only ServletException and IOException.
				throw new IOException(e);
			}
		}
	}
}
