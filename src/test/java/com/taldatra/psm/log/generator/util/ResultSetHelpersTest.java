/*
 * Checks that EzResultSetWriter writes into getLogFileName() plus ".ing" while the file is open,
 * then closeFile leaves only the final name and deleteFile removes it. The row test runs a
 * five-column query on an in-memory H2 database and checks which values EzRowSet keeps from the
 * current row.
 */
package com.taldatra.psm.log.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EzResultSetWriter's files and EzRowSet's row values. */
class ResultSetHelpersTest {

	@Test
	void writerKeepsAnIngFileUntilCloseThenRenamesAndDeletes(@TempDir Path dir) throws Exception {
		EzResultSetWriter writer = new EzResultSetWriter(dir.toString(), "emp");
		writer.openFile();
		writer.write("1,kim");
		// The name is read after openFile, once the writer has made it.
		Path ing = dir.resolve(writer.getLogFileName() + ".ing");
		Path done = dir.resolve(writer.getLogFileName());
		assertEquals(List.of("1,kim"), Files.readAllLines(ing));

		writer.closeFile();
		assertFalse(Files.exists(ing));
		assertEquals(List.of("1,kim"), Files.readAllLines(done));
		writer.deleteFile();
		assertFalse(Files.exists(done));
	}

	@Test
	void rowSetKeepsTextAndNumbersOfTheRow() throws Exception {
		// The in-memory database lasts only while this connection is open.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:rows")) {
			ResultSet rs = con.createStatement().executeQuery(
					"select 'kim', 7, cast(2.5 as double), cast(null as varchar), date '2020-01-01'");
			rs.next();
			EzRowSet row = new EzRowSet();
			row.setResultSet(rs, 5);
			// Of the five columns, the null varchar and the date are expected to be left out, and
			// 7 and 2.5 are expected as Integer and Double.
			assertEquals(List.of("kim", 7, 2.5), row.getColumnList());
		}
	}
}
