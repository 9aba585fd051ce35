<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*" %><%
	// query.jsp?name=kim : an H2 in-memory table queried with the name as a PreparedStatement parameter
	String name = request.getParameter("name");
	Class.forName("org.h2.Driver");
	Connection con = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
	try {
		Statement st = con.createStatement();
		st.execute("create table if not exists emp(id int primary key, name varchar(20))");
		st.execute("merge into emp key(id) values (1, 'kim'), (2, 'lee'), (3, 'kim')");
		PreparedStatement ps = con.prepareStatement("select id, name from emp where name = ? order by id");
		ps.setString(1, name == null ? "" : name);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			out.println(rs.getString("ID") + " " + rs.getString("NAME"));
		}
	} finally {
		con.close();
	}
%>
