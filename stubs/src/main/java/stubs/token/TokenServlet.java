/*
 * Stands in for the sign-in service's token service, from which common.util.RESTClient (setAutoFetchCsfrToken) and
 * DataImportViaREST fetch their token. It runs in the application:
 *   GET /ibm/fci/platform/token_service/token   answers 204 with the cookie x-access-token=<JWT> for the signed-in
 *                                               caller: an HS256 token made by com.ibm.fci.jwt.FciJwt (the
 *                                               settings of -Dproperty.file), with id and displayName = the caller
 *                                               and roles = the caller's roles in the users file (UserRegistry).
 * Sign-in as for the rest of the application (basic authentication); without it the container answers 401.
 */
package stubs.token;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.wsspi.security.registry.RegistryHelper;

@WebServlet(urlPatterns = "/ibm/fci/platform/token_service/token")
public class TokenServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        String user = request.getRemoteUser();
        try
        {
            String[] roles = RegistryHelper.getUserRegistry(null).getGroupsForUser(user).toArray(new String[0]);
            Cookie cookie = new Cookie("x-access-token", new FciJwt(user, roles, user).getToken());
            cookie.setPath("/");
            response.addCookie(cookie);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }
}
