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

/** Job 1: runs under -javaagent:target/psm-agent.jar -Dez.collect.result=true (failsafe). */
class SqlCaptureIT {

	@Test
	void preparedQueryLeavesSqlParameterColumnsAndRows() throws Exception {
		EzSQLCollector.initSQLList();
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:capture")) {
			con.createStatement().execute("create table emp(id int, name varchar(20))");
			con.createStatement().execute("insert into emp values (1, 'kim'), (2, 'lee'), (3, 'kim')");
			PreparedStatement ps = con.prepareStatement("select id, name from emp where name = ? order by id");
			ps.setString(1, "kim");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				rs.getString("ID");
				rs.getString("NAME");
			}
		}
		List<EzMonLogSQL> list = EzSQLCollector.removePopSQList();

		assertEquals(1, list.size());
		EzMonLogSQL sql = list.get(0);
		assertEquals("select id, name from emp where name = ? order by id", sql.getSql());
		assertEquals(Map.of(1, "kim"), sql.getPstmtParams());
		assertEquals(List.of("ID", "NAME"), sql.getResult());
		List<Object> rows = new ArrayList<>();
		for (Object row : sql.getEzRowSetList().getRowSetList()) {
			rows.add(((EzRowSet) row).getColumnList());
		}
		assertEquals(List.of(List.of("1", "kim"), List.of("3", "kim")), rows);
	}
}
