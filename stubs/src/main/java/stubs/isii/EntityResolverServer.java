/*
 * Stands in for the entity-resolution SOAP service that rest.fact.resources.EntityResource
 * calls through common.util.WebServicesClient and dao.entity.GetDirectEntityRelationshipsMultiple (setting
 * CF.ISII.CONN.BaseURL, e.g. http://127.0.0.1:9181).
 * A plain HTTP server on 127.0.0.1:
 *   GET  /easws/resources/wsdl/EntityResolver.wsdl  the WSDL: service {http://rr.eas.ibm.com/EntityResolver/}EntityResolver
 *                                                   with the SOAP 1.1 port RelatingPort at /easws/services/EntityResolver;
 *   POST /easws/services/EntityResolver             getDirectEntityRelationships (entityIdentifier/entityID): answers
 *                                                   getDirectEntityRelationshipsResponse with one relationshipPath
 *                                                   (toEntityID) per relationship of the entity in ISII.SEP_RELATIONS of
 *                                                   the entity-resolution database; a request without an entity id, or
 *                                                   with another operation, answers a soapenv:Client fault, a database
 *                                                   failure a soapenv:Server fault.
 * Start: java stubs.isii.EntityResolverServer <port> <JDBC URL of the database holding the ISII tables> [user password]
 * (prints the base URL)
 */
package stubs.isii;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EntityResolverServer
{
    public static final String WSDL_PATH = "/easws/resources/wsdl/EntityResolver.wsdl";
    public static final String SERVICE_PATH = "/easws/services/EntityResolver";

    private static final String NS = "http://rr.eas.ibm.com/EntityResolver/";
    private static final String RELATIONS = "SELECT RELTO_ID FROM ISII.SEP_RELATIONS WHERE ENTITY_ID = ? ORDER BY RELATION_ID";

    private final String url;
    private final String user;
    private final String password;

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "", args.length > 3 ? args[3] : "");
        System.out.println("Entity resolver stand-in at http://127.0.0.1:" + server.getAddress().getPort() + WSDL_PATH);
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, String url, String user, String password) throws Exception
    {
        EntityResolverServer resolver = new EntityResolverServer(url, user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", resolver::handle);
        server.start();
        return server;
    }

    private EntityResolverServer(String url, String user, String password)
    {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    private void handle(HttpExchange exchange)
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(WSDL_PATH) && "GET".equals(exchange.getRequestMethod()))
                reply(exchange, 200, wsdl("http://127.0.0.1:" + exchange.getLocalAddress().getPort() + SERVICE_PATH));
            else if (path.equals(SERVICE_PATH) && "POST".equals(exchange.getRequestMethod()))
                resolve(exchange);
            else
                reply(exchange, 404, "no service at " + path);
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

    private void resolve(HttpExchange exchange) throws Exception
    {
        String entityId;
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document request = f.newDocumentBuilder().parse(exchange.getRequestBody());
            NodeList operation = request.getElementsByTagNameNS("*", "getDirectEntityRelationships");
            NodeList ids = request.getElementsByTagNameNS("*", "entityID");
            entityId = operation.getLength() == 0 || ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
        }
        catch (Exception e)
        {
            reply(exchange, 500, fault("soapenv:Client", String.valueOf(e.getMessage())));
            return;
        }
        if (entityId == null || !entityId.matches("-?\\d+"))
        {
            reply(exchange, 500, fault("soapenv:Client", "getDirectEntityRelationships needs a numeric entityIdentifier/entityID"));
            return;
        }
        StringBuilder paths = new StringBuilder();
        try (Connection conn = DriverManager.getConnection(url, user, password);
                PreparedStatement ps = conn.prepareStatement(RELATIONS))
        {
            ps.setLong(1, Long.parseLong(entityId));
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    paths.append("<relationshipPath><toEntityID>").append(rs.getLong(1)).append("</toEntityID></relationshipPath>");
            }
        }
        catch (SQLException e)
        {
            reply(exchange, 500, fault("soapenv:Server", String.valueOf(e.getMessage())));
            return;
        }
        reply(exchange, 200, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<er:getDirectEntityRelationshipsResponse xmlns:er=\"" + NS + "\">" + paths + "</er:getDirectEntityRelationshipsResponse></soapenv:Body></soapenv:Envelope>");
    }

    private static String fault(String code, String message)
    {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + message.replace("&", "&amp;").replace("<", "&lt;")
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
    }

    private static String wsdl(String address)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\" name=\"EntityResolver\">\n"
                + " <wsdl:types><xsd:schema targetNamespace=\"" + NS + "\">\n"
                + "  <xsd:element name=\"getDirectEntityRelationships\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"entityIdentifier\"><xsd:complexType><xsd:sequence><xsd:element name=\"entityID\" type=\"xsd:string\"/>"
                + "</xsd:sequence></xsd:complexType></xsd:element></xsd:sequence></xsd:complexType></xsd:element>\n"
                + "  <xsd:element name=\"getDirectEntityRelationshipsResponse\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"relationshipPath\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xsd:complexType><xsd:sequence>"
                + "<xsd:element name=\"toEntityID\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
                + "</xsd:sequence></xsd:complexType></xsd:element>\n"
                + " </xsd:schema></wsdl:types>\n"
                + " <wsdl:message name=\"getDirectEntityRelationshipsRequest\"><wsdl:part name=\"parameters\" element=\"tns:getDirectEntityRelationships\"/></wsdl:message>\n"
                + " <wsdl:message name=\"getDirectEntityRelationshipsResponse\"><wsdl:part name=\"parameters\" element=\"tns:getDirectEntityRelationshipsResponse\"/></wsdl:message>\n"
                + " <wsdl:portType name=\"Relating\"><wsdl:operation name=\"getDirectEntityRelationships\">"
                + "<wsdl:input name=\"getDirectEntityRelationships\" message=\"tns:getDirectEntityRelationshipsRequest\"/>"
                + "<wsdl:output message=\"tns:getDirectEntityRelationshipsResponse\"/></wsdl:operation></wsdl:portType>\n"
                + " <wsdl:binding name=\"RelatingBinding\" type=\"tns:Relating\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
                + "<wsdl:operation name=\"getDirectEntityRelationships\"><soap:operation soapAction=\"\"/>"
                + "<wsdl:input name=\"getDirectEntityRelationships\"><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output>"
                + "</wsdl:operation></wsdl:binding>\n"
                + " <wsdl:service name=\"EntityResolver\"><wsdl:port name=\"RelatingPort\" binding=\"tns:RelatingBinding\">"
                + "<soap:address location=\"" + address + "\"/></wsdl:port></wsdl:service>\n"
                + "</wsdl:definitions>\n";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws Exception
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
