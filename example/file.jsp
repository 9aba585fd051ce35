<%@ page contentType="text/html; charset=UTF-8" %><%
	// POST (multipart) : echoes the field "field"; GET : sends report.txt as an attachment
	if ("POST".equals(request.getMethod())) {
		out.print("field=" + request.getParameter("field"));
	} else {
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"report.txt\"");
		out.print("report for download");
	}
%>
