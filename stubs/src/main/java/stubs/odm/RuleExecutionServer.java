/*
 * Stands in for the rules execution server whose decision services com.ibm.fci.ws.RulesMessageHandler calls
 * (setting CF.DM.ODM.RES.URL, e.g. http://127.0.0.1:18090/res; ruleset path e.g. CF.ODM.AlertRouting).
 * A plain HTTP server on 127.0.0.1 that serves one ruleset:
 *   GET  /DecisionService/ws/<ruleset>?WSDL  the WSDL of its decision service (document/literal SOAP 1.1; the
 *        service and its port type share one name, and the input of the operation is named like the request
 *        element, as the client reads them);
 *   POST /DecisionService/ws/<ruleset>       a SOAP request <Request><decisionID/><tuple_list><tuple_list><t_list>
 *        <t_tag/><t_value/><t_type/></t_list>...</tuple_list></tuple_list></Request>; the answer carries the same
 *        decisionID and the tuples after the rules ran.
 * The rules are given at the start, one string each: "<tag> <op> <value> -> <tag>=<value>", op one of = != > >= < <=
 * (numbers compare as numbers, other values as text). Each rule whose condition holds for a tuple of the request
 * sets the tuple of the result tag (adding it, of type string, when the request has none). A request that cannot
 * be read answers a SOAP fault (HTTP 500); another path answers 404.
 * Start: java stubs.odm.RuleExecutionServer <port> <ruleset> <rule>...   (prints the rules execution server URL)
 */
package stubs.odm;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Parses each rule once at construction and keeps its matcher, whose groups decide reads again on
 * every request; start binds handle to every path, and handle passes only the decision-service
 * path to wsdl (GET) or decide (other methods). Conditions are tested against the request's own
 * tuples, never the partly built result, so one rule's output does not feed another rule's
 * condition, and when several rules set one tag the last in the given order wins. A tag repeated
 * in the request keeps its first position but its last value; the response lists request tags
 * first, then added tags in rule order.
 */
public class RuleExecutionServer
{
    private static final Pattern RULE = Pattern.compile("\\s*(\\S+)\\s*(!=|>=|<=|=|>|<)\\s*(.*?)\\s*->\\s*([^=\\s]+)\\s*=\\s*(.*?)\\s*");

    private final String ruleset;
    private final String name;
    private final String namespace;
    private final List<Matcher> rules = new ArrayList<Matcher>();

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Rules execution server at http://127.0.0.1:" + server.getAddress().getPort() + "/res serving " + args[1]);
    }

    /** Starts the server for one ruleset on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, String ruleset, String... rules) throws Exception
    {
        RuleExecutionServer res = new RuleExecutionServer(ruleset, rules);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", res::handle);
        server.start();
        return server;
    }

    private RuleExecutionServer(String ruleset, String[] rules)
    {
        this.ruleset = ruleset.replaceAll("^/+|/+$", "");
        this.name = this.ruleset.substring(this.ruleset.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9_]", "_");
        this.namespace = "urn:decisionservice:" + this.ruleset;
        for (String rule : rules)
        {
            Matcher m = RULE.matcher(rule);
            if (!m.matches())
                throw new IllegalArgumentException("rule not understood: " + rule);
            this.rules.add(m);
        }
    }

    private void handle(HttpExchange exchange)
    {
        try
        {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (!path.equals("/DecisionService/ws/" + ruleset) && !path.equals("/DecisionService/ws/" + ruleset + "/"))
            {
                reply(exchange, 404, "text/plain", "no decision service at " + path);
            }
            else if ("GET".equals(exchange.getRequestMethod()))
            {
                reply(exchange, 200, "text/xml", wsdl("http://" + host + "/DecisionService/ws/" + ruleset));
            }
            else
            {
                String answer;
                try
                {
                    answer = decide(exchange.getRequestBody());
                }
                catch (Exception e)
                {
                    reply(exchange, 500, "text/xml", envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
                            + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
                    return;
                }
                reply(exchange, 200, "text/xml", envelope(answer));
            }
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

    /** Runs the rules on the tuples of the request and gives the response element. */
    private String decide(InputStream body) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(body);
        NodeList ids = doc.getElementsByTagNameNS("*", "decisionID");
        if (ids.getLength() == 0)
            throw new IllegalArgumentException("the request has no decisionID");
        Map<String, String[]> tuples = new LinkedHashMap<String, String[]>();
        NodeList list = doc.getElementsByTagNameNS("*", "t_list");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element t = (Element) list.item(i);
            String tag = text(t, "t_tag");
            tuples.put(tag, new String[] { tag, text(t, "t_value"), text(t, "t_type") });
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, String[]> e : tuples.entrySet())
            result.put(e.getKey(), e.getValue().clone());
        for (Matcher rule : rules)
        {
            String[] in = tuples.get(rule.group(1));
            if (in != null && holds(in[1], rule.group(2), rule.group(3)))
            {
                String[] out = result.get(rule.group(4));
                if (out == null)
                    result.put(rule.group(4), new String[] { rule.group(4), rule.group(5), "string" });
                else
                    out[1] = rule.group(5);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<ns:").append(name).append("Response xmlns:ns=\"").append(namespace).append("\"><ns:decisionID>")
                .append(escape(ids.item(0).getTextContent())).append("</ns:decisionID><ns:tuple_list><ns:tuple_list>");
        for (String[] t : result.values())
            sb.append("<ns:t_list><ns:t_tag>").append(escape(t[0])).append("</ns:t_tag><ns:t_value>").append(escape(t[1]))
                    .append("</ns:t_value><ns:t_type>").append(escape(t[2])).append("</ns:t_type></ns:t_list>");
        sb.append("</ns:tuple_list></ns:tuple_list></ns:").append(name).append("Response>");
        return sb.toString();
    }

    private static boolean holds(String value, String op, String operand)
    {
        int c;
        try
        {
            c = new BigDecimal(value.trim()).compareTo(new BigDecimal(operand));
        }
        catch (NumberFormatException e)
        {
            c = value.compareTo(operand);
        }
        switch (op)
        {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
        }
    }

    private static String text(Element parent, String child)
    {
        NodeList l = parent.getElementsByTagNameNS("*", child);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    private String wsdl(String location)
    {
        String n = name;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + namespace + "\" targetNamespace=\"" + namespace + "\">"
                + "<wsdl:types><xsd:schema targetNamespace=\"" + namespace + "\" elementFormDefault=\"qualified\">"
                + "<xsd:complexType name=\"TupleType\"><xsd:sequence><xsd:element name=\"t_tag\" type=\"xsd:string\"/>"
                + "<xsd:element name=\"t_value\" type=\"xsd:string\"/><xsd:element name=\"t_type\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType>"
                + "<xsd:complexType name=\"TupleListType\"><xsd:sequence><xsd:element name=\"t_list\" type=\"tns:TupleType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
                + "</xsd:sequence></xsd:complexType>"
                + "<xsd:complexType name=\"TupleList\"><xsd:sequence><xsd:element name=\"tuple_list\" type=\"tns:TupleListType\"/></xsd:sequence></xsd:complexType>"
                + "<xsd:complexType name=\"DecisionPayload\"><xsd:sequence><xsd:element name=\"decisionID\" type=\"xsd:string\"/>"
                + "<xsd:element name=\"tuple_list\" type=\"tns:TupleList\"/></xsd:sequence></xsd:complexType>"
                + "<xsd:element name=\"" + n + "Request\" type=\"tns:DecisionPayload\"/><xsd:element name=\"" + n + "Response\" type=\"tns:DecisionPayload\"/>"
                + "</xsd:schema></wsdl:types>"
                + "<wsdl:message name=\"" + n + "Request\"><wsdl:part name=\"parameters\" element=\"tns:" + n + "Request\"/></wsdl:message>"
                + "<wsdl:message name=\"" + n + "Response\"><wsdl:part name=\"parameters\" element=\"tns:" + n + "Response\"/></wsdl:message>"
                + "<wsdl:portType name=\"" + n + "DecisionService\"><wsdl:operation name=\"" + n + "\">"
                + "<wsdl:input name=\"" + n + "Request\" message=\"tns:" + n + "Request\"/><wsdl:output name=\"" + n + "Response\" message=\"tns:" + n + "Response\"/>"
                + "</wsdl:operation></wsdl:portType>"
                + "<wsdl:binding name=\"" + n + "Binding\" type=\"tns:" + n + "DecisionService\">"
                + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/><wsdl:operation name=\"" + n + "\">"
                + "<soap:operation soapAction=\"" + n + "\"/><wsdl:input name=\"" + n + "Request\"><soap:body use=\"literal\"/></wsdl:input>"
                + "<wsdl:output name=\"" + n + "Response\"><soap:body use=\"literal\"/></wsdl:output></wsdl:operation></wsdl:binding>"
                + "<wsdl:service name=\"" + n + "DecisionService\"><wsdl:port name=\"" + n + "Port\" binding=\"tns:" + n + "Binding\">"
                + "<soap:address location=\"" + escape(location) + "\"/></wsdl:port></wsdl:service></wsdl:definitions>";
    }

    private static String envelope(String body)
    {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws Exception
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
