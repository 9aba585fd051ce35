/*
 * Agent-run integration tests of SQL capture. Each test opens its own in-memory H2 database
 * holding the emp rows kim, lee and kim. Queries are bracketed between EzSQLCollector.initSQLList
 * and removePopSQList. The tests check the captured SQL text, the bound parameters, the column
 * names and the rows that were read. Both columns are read with getString, and captured rows are
 * compared as string lists.
 */
package com.taldatra.psm.hook.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldatra.psm.log.generator.util.EzMonLogSQL;
import com.taldatra.psm.log.generator.util.EzRowSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs under -javaagent:target/psm-agent.jar -Dez.collect.result=true (failsafe). */
class SqlCaptureIT {

	@Test
	void preparedQueryLeavesSqlParameterColumnsAndRows() throws Exception {
		// Opens a collection window; removePopSQList below returns what was gathered inside it.
		EzSQLCollector.initSQLList();
		try (Connection con = emp("capture")) {
			query(con, "kim");
		}
		List<EzMonLogSQL> list = EzSQLCollector.removePopSQList();

		assertEquals(1, list.size());
		EzMonLogSQL sql = list.get(0);
		assertEquals("select id, name from emp where name = ? order by id", sql.getSql());
		// Parameter index 1 is bound to "kim".
		assertEquals(Map.of(1, "kim"), sql.getPstmtParams());
		assertEquals(List.of("ID", "NAME"), sql.getResult());
		// Only ids 1 and 3 match kim, and "order by id" fixes their order.
		assertEquals(List.of(List.of("1", "kim"), List.of("3", "kim")), rows(sql));
	}

	@Test
	void queryBetweenRequestsLeavesNoRowInTheNextRequest() throws Exception {
		try (Connection con = emp("between")) {
			EzSQLCollector.initSQLList();
			query(con, "kim");
			EzSQLCollector.removePopSQList();

			// This query runs outside any window. The assertions below check that its lee row, id
			// 2, does not leak into the next capture.
			query(con, "lee");

			EzSQLCollector.initSQLList();
			query(con, "kim");
			List<EzMonLogSQL> list = EzSQLCollector.removePopSQList();

			assertEquals(1, list.size());
			assertEquals(List.of(List.of("1", "kim"), List.of("3", "kim")), rows(list.get(0)));
		}
	}

	@Test
	void plainStatementRowsStayOutOfTheLastPreparedStatement() throws Exception {
		try (Connection con = emp("plain")) {
			EzSQLCollector.initSQLList();
			query(con, "kim");
			// A plain Statement, not a PreparedStatement. Its lee row must not be added to the
			// first prepared query's rows.
			ResultSet rs = con.createStatement().executeQuery("select id, name from emp where name = 'lee'");
			while (rs.next()) {
				rs.getString("ID");
				rs.getString("NAME");
			}
			query(con, "kim");
			List<EzMonLogSQL> list = EzSQLCollector.removePopSQList();

			// One entry per prepared query, each holding only its own two kim rows; the plain
			// statement adds no entry.
			assertEquals(2, list.size());
			assertEquals(List.of(List.of("1", "kim"), List.of("3", "kim")), rows(list.get(0)));
			assertEquals(List.of(List.of("1", "kim"), List.of("3", "kim")), rows(list.get(1)));
		}
	}

	/** An in-memory database with the emp table: kim, lee, kim. */
	private static Connection emp(String db) throws Exception {
		// Each test passes its own database name, so its create table does not collide with
		// another test's table.
		Connection con = DriverManager.getConnection("jdbc:h2:mem:" + db);
		con.createStatement().execute("create table emp(id int, name varchar(20))");
		con.createStatement().execute("insert into emp values (1, 'kim'), (2, 'lee'), (3, 'kim')");
		return con;
	}

	private static void query(Connection con, String name) throws Exception {
		PreparedStatement ps = con.prepareStatement("select id, name from emp where name = ? order by id");
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			rs.getString("ID");
			rs.getString("NAME");
		}
	}

	/**
	 * Turns the captured row set into column lists, for example [[1, kim], [3, kim]] for the kim
	 * query.
	 */
	private static List<Object> rows(EzMonLogSQL sql) {
		List<Object> rows = new ArrayList<>();
		for (Object row : sql.getEzRowSetList().getRowSetList()) {
			rows.add(((EzRowSet) row).getColumnList());
		}
		return rows;
	}
}
