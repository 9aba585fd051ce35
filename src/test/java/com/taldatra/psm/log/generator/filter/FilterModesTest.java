/*
 * Tests three filter switches, each turned on by setting a property between calls: catch mode,
 * body-off URLs and the upload/download file store. All tests share LoggedApp's static app and log
 * server. Each test therefore first blanks all three modes, so one test's switch does not reach
 * the next.
 */
package com.taldatra.psm.log.generator.filter;

import static com.taldatra.psm.log.generator.filter.WebApp.next;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taldatra.psm.log.generator.util.EzMonLog;
import com.taldatra.psm.log.generator.util.EzPropertieUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Catch mode, body-off URLs and the file store, each switched on per request. */
class FilterModesTest extends LoggedApp {

	@BeforeEach
	void plainFilter() {
		for (String mode : new String[] {"ez.catch.do.filter", "ez.body.off", "ez.file.store"}) {
			EzPropertieUtil.setProperty(mode, "");
		}
	}

	@Test
	void catchModeLogsAndSwallowsTheChainsError() throws Exception {
		// Without catch mode the servlet's ServletException reaches Jetty as 500.
		assertEquals(500, app.call("GET", "/fail", null, null).status());

		EzPropertieUtil.setProperty("ez.catch.do.filter", "use");
		// In catch mode the same error is swallowed, so the client gets 200 and the log server
		// still receives the URL.
		assertEquals(200, app.call("GET", "/fail?caught=1", null, null).status());
		assertEquals(app.url("/fail?caught=1"), next(server).getReqUrl());
	}

	@Test
	void bodyOffUrlRunsUnwrappedAndSendsOnlyItsUrl() throws Exception {
		// A regex matched against the URL. The echo still answers, but the log carries only the
		// URL, a null request body and an empty response body.
		EzPropertieUtil.setProperty("ez.body.off", ".*/echo");
		assertEquals("secret", app.call("POST", "/echo?q=1", "text/plain", "secret".getBytes(UTF_8)).body());

		EzMonLog log = next(server);
		assertEquals(app.url("/echo?q=1"), log.getReqUrl());
		assertNull(log.getRequestByteArray());
		assertEquals(0, log.getResponseByteArray().length);
	}

	@Test
	void fileStoreSavesUploadsAndAttachmentsInsideTheirFolders(@TempDir Path dir) throws Exception {
		Path upload = Files.createDirectory(dir.resolve("upload"));
		Path download = Files.createDirectory(dir.resolve("download"));
		EzPropertieUtil.setProperty("ez.file.store", "use");
		EzPropertieUtil.setProperty("ez.file.store.upload.path", upload.toString());
		// The limit is 1 MB, or 1048576 bytes. The big upload has 1048576 content bytes plus
		// multipart headers, so it exceeds the limit and fails with 500, and nothing is stored.
		EzPropertieUtil.setProperty("ez.file.store.upload.size.max", "1");
		EzPropertieUtil.setProperty("ez.file.store.download.path", download.toString());

		// The client name "../up.txt" is cut to "up.txt" and stored in the upload folder, while
		// the field reaches the servlet as a parameter.
		assertEquals("field=hello", upload("../up.txt", "uploaded").body());
		assertEquals("uploaded", Files.readString(upload.resolve("up.txt")));
		assertEquals(500, upload("big.txt", "x".repeat(1024 * 1024)).status());
		assertFalse(Files.exists(upload.resolve("big.txt")));

		// The attachment's Content-Disposition filename names the copy written into the download
		// folder.
		app.call("GET", "/download?name=report.txt", null, null);
		assertEquals("report body", Files.readString(download.resolve("report.txt")));
		// A filename pointing above the download folder must not create a file beside it.
		app.call("GET", "/download?name=../escaped.txt", null, null);
		assertFalse(Files.exists(dir.resolve("escaped.txt")));
	}

	private static WebApp.Response upload(String fileName, String content) throws Exception {
		// Hand-built multipart body with boundary B, holding one text field and one file part.
		String body = "--B\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\nhello\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--B--\r\n";
		return app.call("POST", "/upload", "multipart/form-data; boundary=B", body.getBytes(UTF_8));
	}
}
