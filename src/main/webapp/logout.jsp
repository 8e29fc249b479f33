<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
%><%--
  The page the theme sends callers to when they sign out or their access check fails: it ends the session.
--%><% session.invalidate(); %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Signed out</title>
</head>
<body>
<p>You are signed out.</p>
</body>
</html>
