/*
 * Stands in for the SPSS job server's SOAP process management service that com.ibm.fci.spss.util.SPSSInvokeSOAP
 * calls (setting CF.SPSS.CONN.CADSBaseURL, e.g. http://127.0.0.1:19080/, + process/services/ProcessManagement;
 * user and password of the J2C alias CF.SPSS.CONN.J2CAlias, CFSPSSUser, as a WS-Security user name token).
 * A plain HTTP server on 127.0.0.1 that answers SOAP 1.1 POSTs to /process/services/ProcessManagement:
 *   submitJobWithOptions  jobLocationURI <path>, parameterValue name/value attributes: runs the job <path> of the jobs
 *                         folder (the file <jobs folder><path>.properties) on a thread of its own and answers its
 *                         jobExecutionID;
 *   getExecutionDetails   executionID: answers executionDetails with the attributes executionState (RUNNING, ENDED),
 *                         executionSuccess and uuid; an execution that has not started yet answers the fault
 *                         "Cluster started, but execution object not found.".
 * A job file names what the job writes: output=<file> and text=<content>, both with ${name} replaced by the job
 * parameter of that name, and may give runMillis=<time the job runs before it writes>. The job fails (ENDED,
 * executionSuccess false) when a ${name} has no parameter or the file cannot be written.
 * Faults: a wrong user or password soapenv:NOT_AUTHENTICATED; an unknown job or execution soapenv:Server with
 * a:objectNotFoundException; a request that cannot be read soapenv:Client.
 * Start: java stubs.spss.ProcessManagementServer <port> <jobs folder> <user> <password>   (prints the base URL)
 */
package stubs.spss;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProcessManagementServer
{
    public static final String PATH = "/process/services/ProcessManagement";

    private static final String REM_NS = "http://xml.spss.com/prms/remote";
    private static final String PRMS_NS = "http://xml.spss.com/prms";
    private static final String EXCEPTION_NS = "http://xml.spss.com/prms/exception";
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]*)\\}");

    private final File jobs;
    private final String user;
    private final String password;
    /** Executions by id: null while queued, then RUNNING, ENDED true or ENDED false. */
    private final Map<String, String[]> executions = new ConcurrentHashMap<String, String[]>();
    private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "spss-job-server");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("SPSS job server stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/ running jobs of " + args[1]);
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, File jobs, String user, String password) throws Exception
    {
        ProcessManagementServer pms = new ProcessManagementServer(jobs, user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", pms::handle);
        server.start();
        return server;
    }

    private ProcessManagementServer(File jobs, String user, String password)
    {
        this.jobs = jobs;
        this.user = user;
        this.password = password;
    }

    private void handle(HttpExchange exchange)
    {
        try
        {
            if (!exchange.getRequestURI().getPath().equals(PATH) || !"POST".equals(exchange.getRequestMethod()))
            {
                reply(exchange, 404, "no service at " + exchange.getRequestURI().getPath());
                return;
            }
            Document request;
            try
            {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                request = f.newDocumentBuilder().parse(exchange.getRequestBody());
            }
            catch (Exception e)
            {
                reply(exchange, 500, fault("soapenv:Client", String.valueOf(e.getMessage()), null));
                return;
            }
            if (!user.equals(text(request.getDocumentElement(), "Username")) || !password.equals(text(request.getDocumentElement(), "Password")))
            {
                reply(exchange, 500, fault("soapenv:NOT_AUTHENTICATED", "The user name or password is not valid.", null));
                return;
            }
            Element submit = first(request, REM_NS, "submitJobWithOptions");
            Element details = first(request, REM_NS, "getExecutionDetails");
            if (submit != null)
                submit(exchange, submit);
            else if (details != null)
                details(exchange, text(details, "executionID"));
            else
                reply(exchange, 500, fault("soapenv:Client", "unknown operation", null));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            exchange.close();
        }
    }

    private void submit(HttpExchange exchange, Element submit) throws Exception
    {
        String path = text(submit, "jobLocationURI");
        File job = new File(jobs, path + ".properties");
        if (path.contains("..") || !job.isFile())
        {
            reply(exchange, 500, fault("soapenv:Server", "Object not found: " + path, "<a:objectNotFoundException xmlns:a=\"" + EXCEPTION_NS
                    + "\">" + escape(path) + "</a:objectNotFoundException>"));
            return;
        }
        Properties definition = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(job), StandardCharsets.UTF_8))
        {
            definition.load(in);
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        NodeList values = submit.getElementsByTagNameNS(PRMS_NS, "parameterValue");
        for (int i = 0; i < values.getLength(); i++)
        {
            Element value = (Element) values.item(i);
            parameters.put(value.getAttribute("name"), value.getAttribute("value"));
        }
        String id = UUID.randomUUID().toString();
        executions.put(id, new String[0]);
        runner.submit(() -> run(id, definition, parameters));
        reply(exchange, 200, envelope("<c:submitJobWithOptionsResponse xmlns:c=\"" + REM_NS + "\"><c:jobExecutionID>" + id
                + "</c:jobExecutionID></c:submitJobWithOptionsResponse>"));
    }

    /** Runs a job: waits its run time, then writes its output file. */
    private void run(String id, Properties definition, Map<String, String> parameters)
    {
        executions.put(id, new String[] { "RUNNING", "false" });
        boolean success = false;
        try
        {
            Thread.sleep(Long.parseLong(definition.getProperty("runMillis", "0")));
            File output = new File(expand(definition.getProperty("output", ""), parameters));
            if (output.getParentFile() != null)
                output.getParentFile().mkdirs();
            Files.write(output.toPath(), expand(definition.getProperty("text", ""), parameters).getBytes(StandardCharsets.UTF_8));
            success = true;
        }
        catch (Exception e)
        {
            System.err.println("SPSS job " + id + " failed: " + e);
        }
        executions.put(id, new String[] { "ENDED", String.valueOf(success) });
    }

    private static String expand(String template, Map<String, String> parameters)
    {
        Matcher m = PARAMETER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String value = parameters.get(m.group(1));
            if (value == null)
                throw new IllegalArgumentException("no job parameter " + m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void details(HttpExchange exchange, String id) throws Exception
    {
        String[] state = executions.get(id);
        if (state == null)
            reply(exchange, 500, fault("soapenv:Server", "Object not found: " + id, "<a:objectNotFoundException xmlns:a=\"" + EXCEPTION_NS
                    + "\">" + escape(id) + "</a:objectNotFoundException>"));
        else if (state.length == 0)
            reply(exchange, 500, fault("soapenv:Server", "Cluster started, but execution object not found.", null));
        else
            reply(exchange, 200, envelope("<c:getExecutionDetailsResponse xmlns:c=\"" + REM_NS + "\"><d:executionDetails xmlns:d=\"" + PRMS_NS
                    + "\" executionState=\"" + state[0] + "\" executionSuccess=\"" + state[1] + "\" uuid=\"" + id
                    + "\"/></c:getExecutionDetailsResponse>"));
    }

    private static Element first(Document doc, String ns, String name)
    {
        NodeList l = doc.getElementsByTagNameNS(ns, name);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static String text(Element parent, String child)
    {
        NodeList l = parent.getElementsByTagNameNS("*", child);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static String fault(String code, String text, String detail)
    {
        return envelope("<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>" + escape(text) + "</faultstring>"
                + (detail == null ? "" : "<detail>" + detail + "</detail>") + "</soapenv:Fault>");
    }

    private static String envelope(String body)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws Exception
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
