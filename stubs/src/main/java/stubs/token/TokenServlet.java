/*
 * Stands in for the sign-in service's token service, from which common.util.RESTClient (setAutoFetchCsfrToken) and
 * DataImportViaREST fetch their token. It runs in the application:
 *   GET /ibm/fci/platform/token_service/token   answers 204 with the cookie x-access-token=<JWT> for the signed-in
 *                                               caller: an HS256 token made as com.ibm.fci.jwt.FciJwt makes it (the
 *                                               settings of -Dproperty.file), with id and displayName = the caller
 *                                               and roles = the caller's roles in the users file (UserRegistry).
 * Sign-in as for the rest of the application (basic authentication); without it the container answers 401.
 */
package stubs.token;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.wsspi.security.registry.RegistryHelper;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

@WebServlet(urlPatterns = "/ibm/fci/platform/token_service/token")
public class TokenServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        String user = request.getRemoteUser();
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("property.file", "/opt/ibm/fci/install/fci-hadoop.properties")))
        {
            prop.load(in);
            long now = System.currentTimeMillis();
            JWTClaimsSet claims = new JWTClaimsSet();
            claims.setIssueTime(new Date(now));
            claims.setExpirationTime(new Date(now + TimeUnit.MINUTES.toMillis(Long.parseLong(prop.getProperty("JWT_KEY_EXPIRY")))));
            claims.setIssuer(prop.getProperty("JWT_ISSUER"));
            claims.setClaim("id", user);
            claims.setClaim("roles", RegistryHelper.getUserRegistry(null).getGroupsForUser(user).toArray(new String[0]));
            claims.setClaim("displayName", user);
            SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
            jwt.sign(new MACSigner(Base64.getDecoder().decode(prop.getProperty("JWT_KEY"))));
            Cookie cookie = new Cookie("x-access-token", jwt.serialize());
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
