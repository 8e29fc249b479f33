/*
 * Stands in for the SCIM user registry of the application server (GET <CF.REST.APPSERVER.URL>/ibm/api/scim/Users),
 * from which com.ibm.fci.user.SecurityDataService reads the display name of a user. HTTPS on 127.0.0.1 with a
 * self-signed certificate (made with the JDK's keytool in the given folder on the first start). The users and their
 * groups are those of the users file of the container's basic authentication (users.<name>=<password>,
 * roles.<name>=GroupA,GroupB: conf/server.properties); their display names are the lines displayName.<name>=... of
 * the names file (conf/platform/scim-users.properties); a user without one is shown by its name. The files are read on each call.
 *   GET /ibm/api/scim/Users[?filter=uid eq "<name>"]   the users (all, or the one named), as a SCIM list response:
 *       {"schemas": [...], "totalResults": n, "Resources": [{"id", "userName", "displayName", "groups": [{"value", "display"}]}]}
 * Each call needs HTTP basic credentials of a user of the users file (else 401). A plain server socket is used because
 * the code sends the filter's quotes unencoded, which the JDK's HTTP server refuses.
 * Start: java stubs.scim.ScimServer <port> <folder> <users file> [names file]
 */
package stubs.scim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.tls.SelfSignedTls;

public class ScimServer
{
    private static final String USERS_PATH = "/ibm/api/scim/Users";
    private static final Pattern UID_FILTER = Pattern.compile("uid eq \"([^\"]*)\"");

    private final File usersFile;
    private final File namesFile;
    private ServerSocket server;

    public static void main(String[] args) throws Exception
    {
        ScimServer scim = new ScimServer(new File(args[2]), args.length > 3 ? new File(args[3]) : null);
        int port = scim.start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SCIM user registry stand-in at https://127.0.0.1:" + port + USERS_PATH);
        Thread.currentThread().join(); // serves until the process is stopped
    }

    public ScimServer(File usersFile, File namesFile)
    {
        this.usersFile = usersFile;
        this.namesFile = namesFile;
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port); returns the port. */
    public int start(int port, File folder) throws Exception
    {
        server = SelfSignedTls.sslContext(folder, "scim").getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket socket = server.accept();
                    new Thread(() -> handle(socket)).start();
                }
                catch (IOException e)
                {
                    // closed by stop()
                }
            }
        }, "scim-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException
    {
        server.close();
    }

    private void handle(Socket socket)
    {
        try (Socket s = socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            String authorization = null;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
            {
                if (header.toLowerCase().startsWith("authorization:"))
                    authorization = header.substring("authorization:".length()).trim();
            }
            String target = requestLine[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Properties users = read(usersFile);
            if (!authenticated(authorization, users))
                reply(s.getOutputStream(), 401, "Unauthorized", error(401, "Sign-in needed"));
            else if (!"GET".equals(requestLine[0]) || !USERS_PATH.equals(path))
                reply(s.getOutputStream(), 404, "Not Found", error(404, "No such resource: " + requestLine[0] + " " + path));
            else
                reply(s.getOutputStream(), 200, "OK", users(uidFilter(target), users).toString());
        }
        catch (Exception e)
        {
            System.err.println("SCIM stand-in: " + e);
        }
    }

    /** The uid of the request's filter uid eq "..."; null when it has none. */
    private static String uidFilter(String target) throws IOException
    {
        int q = target.indexOf('?');
        if (q < 0)
            return null;
        for (String parameter : target.substring(q + 1).split("&"))
        {
            if (parameter.startsWith("filter="))
            {
                String filter = URLDecoder.decode(parameter.substring("filter=".length()).replace("\"", "%22"), "UTF-8");
                Matcher m = UID_FILTER.matcher(filter);
                if (m.matches())
                    return m.group(1);
            }
        }
        return null;
    }

    private JSONObject users(String uid, Properties users) throws IOException
    {
        Properties names = (namesFile == null) ? new Properties() : read(namesFile);
        JSONArray resources = new JSONArray();
        for (String key : new TreeSet<String>(users.stringPropertyNames()))
        {
            if (!key.startsWith("users.") || (uid != null && !key.equals("users." + uid)))
                continue;
            String name = key.substring("users.".length());
            JSONArray groups = new JSONArray();
            for (String group : users.getProperty("roles." + name, "").split(","))
            {
                if (!group.trim().isEmpty())
                    groups.put(new JSONObject().put("value", group.trim()).put("display", group.trim()));
            }
            resources.put(new JSONObject().put("id", name).put("userName", name)
                    .put("displayName", names.getProperty("displayName." + name, name)).put("groups", groups));
        }
        return new JSONObject().put("schemas", new JSONArray().put("urn:ietf:params:scim:api:messages:2.0:ListResponse"))
                .put("totalResults", resources.length()).put("Resources", resources);
    }

    private static boolean authenticated(String authorization, Properties users)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
            return false;
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon > 0 && credentials.substring(colon + 1).equals(users.getProperty("users." + credentials.substring(0, colon)));
    }

    private static String error(int status, String detail)
    {
        return new JSONObject().put("schemas", new JSONArray().put("urn:ietf:params:scim:api:messages:2.0:Error"))
                .put("status", String.valueOf(status)).put("detail", detail).toString();
    }

    private static void reply(OutputStream out, int status, String reason, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/scim+json; charset=UTF-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static Properties read(File file) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        return properties;
    }

}
