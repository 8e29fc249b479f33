<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.ibm.fci.l10n.L10NUtils,com.ibm.fci.rest.ForbiddenException,com.ibm.fci.rest.NotFoundException,com.ibm.fci.rest.ServiceConfiguration,com.ibm.fci.string.StringUtils,com.ibm.fci.theme.DojoDefinition,com.ibm.fci.theme.Page,com.ibm.fci.theme.ThemeDataService,com.ibm.icu.util.ULocale,java.security.Principal"
%><%--
  The page builder of the theme: BootstrapServlet forwards here with the name of the theme page (request
  attribute iocPage; none for the caller's first page). It writes the HTML shell of the page from its definition
  (ThemeDataService): title, favicon, the style sheets of the page and of its colour scheme, the Dojo
  configuration and scripts, and the body's CSS classes. Unknown pages answer 404, pages the caller's role
  may not use 403.
--%><%
    Principal principal = request.getUserPrincipal();
    ULocale locale = L10NUtils.getLocale(principal, request);
    String language = L10NUtils.getLocaleLanguageName(locale);
    ThemeDataService themeDs = ThemeDataService.singleton();
    Page themePage;
    try {
        String name = (String) request.getAttribute("iocPage");
        if (name == null) {
            name = themeDs.getFirstName(locale, principal);
        }
        themePage = (Page) themeDs.get(locale, principal, name, new ServiceConfiguration());
    } catch (NotFoundException e) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
    } catch (ForbiddenException e) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
    }
    DojoDefinition dojo = themePage.getUncompressedDojoDefinition();
%><!DOCTYPE html>
<html lang="<%= language %>">
<head>
<meta charset="UTF-8">
<title><%= StringUtils.escapeXSSCharacters(themePage.getTitle().i18nLabel) %></title>
<% if (themePage.getFavIcon() != null) { %><link rel="icon" href="<%= themePage.getFavIcon() %>">
<% } %><% for (String css : dojo.getCss(themePage.getColorScheme().uncompressedDojoCss)) { %><link rel="stylesheet" href="<%= css %>">
<% } %><script>var dojoConfig = <%= dojo.getDojoConfig(language).serialize() %>;</script>
<% for (String script : dojo.getScripts()) { %><script src="<%= script %>"></script>
<% } %></head>
<body class="<%= themePage.getColorScheme().bodyCssClass %> <%= themePage.getBodyCssClass() == null ? "" : themePage.getBodyCssClass() %>" data-page="<%= themePage.getName() %>">
<header><% if (themePage.bannerIcon != null) { %><img src="<%= themePage.bannerIcon %>" alt=""> <% } %><%= StringUtils.escapeXSSCharacters(themePage.getBannerTitle().i18nLabel) %></header>
</body>
</html>
