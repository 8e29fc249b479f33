/*
 * Stands in for the Ambari server's admin REST API that com.ibm.fci.ambari.AmbariClient and AmbariAdminManager
 * call. HTTPS on 127.0.0.1 with a self-signed certificate (made with the JDK's keytool in the given folder on
 * the first start). It keeps the users and cluster privileges it is sent, in memory:
 *   GET  /api/v1/users                        the users
 *   GET  /api/v1/users/{name}                 one user (404 if unknown)
 *   POST /api/v1/users                        {"Users/user_name","Users/password","Users/active","Users/admin"}: 201, 409 if it exists
 *   PUT  /api/v1/users/{name}                 {"Users":{"password","old_password"}}: the caller's own password must be old_password
 *   POST /api/v1/clusters/{c}/privileges      [{"PrivilegeInfo":{"permission_name","principal_name","principal_type"}}]: 201
 *   GET  /api/v1/clusters/{c}/privileges      the privileges of the cluster
 * Every call needs HTTP basic credentials of an active user (else 403); creating users and granting privileges
 * need an admin user; POST and PUT need the X-Requested-By header (else 400), as Ambari does.
 * Start: java stubs.ambari.AmbariServer <port> <folder> [adminUser] [adminPassword]   (default admin/admin)
 */
package stubs.ambari;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.tls.SelfSignedTls;

public class AmbariServer
{

    /** user name -> {"user_name","password","active","admin"} */
    private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /** cluster name -> privileges */
    private final Map<String, JSONArray> privileges = new LinkedHashMap<String, JSONArray>();
    private HttpsServer server;

    public static void main(String[] args) throws Exception
    {
        AmbariServer ambari = new AmbariServer(args.length > 2 ? args[2] : "admin", args.length > 3 ? args[3] : "admin");
        int port = ambari.start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Ambari admin API stand-in at https://127.0.0.1:" + port);
    }

    public AmbariServer(String adminUser, String adminPassword)
    {
        users.put(adminUser, user(adminUser, adminPassword, true, true));
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port); returns the port. */
    public int start(int port, File folder) throws Exception
    {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.sslContext(folder, "ambari")));
        server.createContext("/api/v1/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange)
    {
        try
        {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
            String body = read(exchange.getRequestBody());
            JSONObject caller = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (caller == null)
            {
                reply(exchange, 403, error(403, "Unable to sign in. Invalid username/password combination."));
                return;
            }
            if (!"GET".equals(method) && exchange.getRequestHeaders().getFirst("X-Requested-By") == null)
            {
                reply(exchange, 400, error(400, "CSRF protection is turned on. X-Requested-By HTTP header is required."));
                return;
            }
            if ("users".equals(path[0]))
                users(exchange, method, path, body, caller);
            else if ("clusters".equals(path[0]) && path.length == 3 && "privileges".equals(path[2]))
                privileges(exchange, method, path[1], body, caller);
            else
                reply(exchange, 404, error(404, "The requested resource doesn't exist"));
        }
        catch (Exception e)
        {
            reply(exchange, 400, error(400, "Invalid request: " + e.getMessage()));
        }
        finally
        {
            exchange.close();
        }
    }

    private void users(HttpExchange exchange, String method, String[] path, String body, JSONObject caller)
    {
        if ("GET".equals(method) && path.length == 1)
        {
            JSONArray items = new JSONArray();
            // Each item carries only user_name, whereas Ambari's answer also gives an href for
            // each item and for the list.
            for (String name : users.keySet())
                items.put(new JSONObject().put("Users", new JSONObject().put("user_name", name)));
            reply(exchange, 200, new JSONObject().put("items", items).toString());
        }
        else if ("GET".equals(method) && path.length == 2 && users.containsKey(path[1]))
        {
            JSONObject user = users.get(path[1]);
            // Only user_name, active and admin are returned. Ambari's user resource has more
            // fields, such as the user's groups and user type.
            reply(exchange, 200, new JSONObject().put("Users", new JSONObject().put("user_name", path[1])
                    .put("active", user.getBoolean("active")).put("admin", user.getBoolean("admin"))).toString());
        }
        else if ("POST".equals(method) && path.length == 1)
        {
            JSONObject request = new JSONObject(body);
            String name = request.getString("Users/user_name");
            if (!caller.getBoolean("admin"))
                reply(exchange, 403, error(403, "You do not have permissions to access this resource."));
            else if (users.containsKey(name))
                reply(exchange, 409, error(409, "User " + name + " already exists."));
            else
            {
                users.put(name, user(name, request.getString("Users/password"),
                        Boolean.parseBoolean(request.optString("Users/active", "true")),
                        Boolean.parseBoolean(request.optString("Users/admin", "false"))));
                reply(exchange, 201, "");
            }
        }
        else if ("PUT".equals(method) && path.length == 2 && users.containsKey(path[1]))
        {
            JSONObject change = new JSONObject(body).getJSONObject("Users");
            if (!caller.getString("user_name").equals(path[1]) && !caller.getBoolean("admin"))
                reply(exchange, 403, error(403, "You do not have permissions to access this resource."));
            else if (!caller.getString("password").equals(change.optString("old_password")))
                reply(exchange, 403, error(403, "old_password is wrong."));
            else
            {
                users.get(path[1]).put("password", change.getString("password"));
                reply(exchange, 200, "");
            }
        }
        else
            reply(exchange, 404, error(404, "The requested resource doesn't exist: User not found"));
    }

    private void privileges(HttpExchange exchange, String method, String cluster, String body, JSONObject caller)
    {
        // Any cluster name gets an empty privilege list on first use, whereas Ambari answers 404
        // for a cluster it does not have.
        JSONArray granted = privileges.computeIfAbsent(cluster, c -> new JSONArray());
        if ("GET".equals(method))
        {
            JSONArray items = new JSONArray();
            for (int i = 0; i < granted.length(); i++)
                items.put(new JSONObject().put("PrivilegeInfo", granted.getJSONObject(i)));
            reply(exchange, 200, new JSONObject().put("items", items).toString());
        }
        else if ("POST".equals(method) && !caller.getBoolean("admin"))
            reply(exchange, 403, error(403, "You do not have permissions to access this resource."));
        else if ("POST".equals(method))
        {
            JSONArray request = new JSONArray(body);
            for (int i = 0; i < request.length(); i++)
            {
                JSONObject info = request.getJSONObject(i).getJSONObject("PrivilegeInfo");
                if ("USER".equals(info.getString("principal_type")) && !users.containsKey(info.getString("principal_name")))
                {
                    reply(exchange, 400, error(400, "Principal " + info.getString("principal_name") + " doesn't exist."));
                    return;
                }
            }
            for (int i = 0; i < request.length(); i++)
                granted.put(new JSONObject(request.getJSONObject(i).getJSONObject("PrivilegeInfo").toMap())
                        .put("privilege_id", granted.length() + 1).put("cluster_name", cluster));
            reply(exchange, 201, "");
        }
        else
            reply(exchange, 404, error(404, "The requested resource doesn't exist"));
    }

    /** The active user whose basic credentials these are, or null. */
    private JSONObject authenticate(String authorization)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        JSONObject user = colon < 0 ? null : users.get(credentials.substring(0, colon));
        if (user == null || !user.getBoolean("active") || !user.getString("password").equals(credentials.substring(colon + 1)))
            return null;
        return user;
    }

    private static JSONObject user(String name, String password, boolean active, boolean admin)
    {
        return new JSONObject().put("user_name", name).put("password", password).put("active", active).put("admin", admin);
    }

    private static String error(int status, String message)
    {
        return new JSONObject().put("status", status).put("message", message).toString();
    }

    private static void reply(HttpExchange exchange, int status, String body)
    {
        try
        {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
