/*
 * Stand-in for the product's application server (the "AP host"), which cannot be had here. Run as
 * "java stubs/ApHost.java [port] [timeout]" (default 10198 and 1800 seconds); it listens on the
 * loopback address only. The native stand-ins in stubs/native send it one request Message per TCP
 * connection and read its answer to the end; a connection that sends nothing is held open as the
 * MRF monitor connection. Every answer is computed from the request and the in-memory store kept
 * for each ApHost name (the request's DstType):
 *   Get          the stored value of each asked parameter;
 *   Set          stores the values and adds them as one row (all values empty: failure with a Msg);
 *   Action       with TM_ColumnInfo, a Table of the stored rows from TM_Start, at most TM_MAX;
 *   GetSession   a new SessionID and Timeout (empty UserName: failure with a Msg);
 *   EndSession   drops the session, with no Result;
 *   Tunnel       the stored value named by ApTunnelData, BASE64, with a Content-Type.
 * A request carrying a known Session id is answered with a Session Action="Set" holding that
 * session's user name, and a parameter named Redirect makes the answer carry a Redirect. Each
 * operation is printed on standard output as its type and ID.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApHost
{
    static class Store
    {
        final Map<String, String> values = new HashMap<>();
        final List<Map<String, String>> rows = new ArrayList<>();
    }

    private final Map<String, Store> stores = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final int timeout;

    ApHost(int timeout)
    {
        this.timeout = timeout;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10198;
        ApHost host = new ApHost(args.length > 1 ? Integer.parseInt(args[1]) : 1800);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("ApHost listening on " + port);
        for (;;)
        {
            Socket socket = server.accept();
            new Thread(() -> host.serve(socket)).start();
        }
    }

    void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            byte[] request = s.getInputStream().readAllBytes();
            if (request.length == 0)
                return;
            byte[] answer = answer(request);
            OutputStream out = s.getOutputStream();
            out.write(answer);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    synchronized byte[] answer(byte[] request) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element message = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        Document doc = factory.newDocumentBuilder().newDocument();
        Element reply = doc.createElement("Message");
        doc.appendChild(reply);
        reply.setAttribute("SrcType", "AP");
        reply.setAttribute("DstID", message.getAttribute("SrcID"));

        Store store = stores.computeIfAbsent(message.getAttribute("DstType"), k -> new Store());
        String session = message.getAttribute("Session");
        if (sessions.containsKey(session))
        {
            Element set = child(reply, "Session");
            set.setAttribute("Action", "Set");
            parameter(set, "UserName", sessions.get(session));
        }

        String redirect = null;
        for (Node n = message.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element op = (Element)n;
            String type = op.getTagName();
            if (!List.of("Get", "Set", "Action", "GetSession", "EndSession", "Tunnel").contains(type))
                continue;
            System.out.println(type + " " + op.getAttribute("ID"));
            Map<String, String> params = new LinkedHashMap<>();
            for (Node p = op.getFirstChild(); p != null; p = p.getNextSibling())
                if (p instanceof Element && ((Element)p).getTagName().equals("Parameter"))
                    params.put(((Element)p).getAttribute("ID"), ((Element)p).getAttribute("Value"));
            if (params.containsKey("Redirect"))
                redirect = params.get("Redirect").isEmpty() ? store.values.get("Redirect") : params.get("Redirect");
            if (type.equals("EndSession"))
            {
                sessions.remove(params.get("SessionID"));
                continue;
            }
            Element result = child(reply, "Result");
            result.setAttribute("ID", op.getAttribute("ID"));
            result.setAttribute("Status", "success");
            switch (type)
            {
            case "Get":
                for (String id : params.keySet())
                    if (store.values.containsKey(id))
                        parameter(result, id, store.values.get(id));
                break;
            case "Set":
                if (params.values().stream().allMatch(String::isEmpty))
                {
                    fail(result, "Nothing to save: every value is empty.");
                    break;
                }
                store.values.putAll(params);
                store.rows.add(params);
                break;
            case "Action":
                if (params.containsKey("TM_ColumnInfo"))
                    table(result, store.rows, params);
                break;
            case "GetSession":
                String user = params.getOrDefault("UserName", "");
                if (user.isEmpty())
                {
                    fail(result, "Please enter a user name.");
                    break;
                }
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, user);
                parameter(result, "SessionID", id);
                parameter(result, "Timeout", String.valueOf(timeout));
                break;
            case "Tunnel":
                String data = store.values.get(params.get("ApTunnelData"));
                if (data == null)
                {
                    fail(result, "No data named " + params.get("ApTunnelData"));
                    break;
                }
                Element p = parameter(result, "ApTunnelData",
                        Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)));
                p.setAttribute("Encoding", "BASE64");
                parameter(result, "Content-Type", "text/plain; charset=UTF-8");
                break;
            }
        }
        if (redirect != null)
            child(reply, "Redirect").setTextContent(redirect);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * The stored rows from TM_Start (1-based), at most TM_MAX of them, in one record group, with a
     * field for each column that TM_ColumnInfo names.
     */
    static void table(Element result, List<Map<String, String>> rows, Map<String, String> params)
    {
        String[] columns = params.get("TM_ColumnInfo").replaceAll("\\{[^}]*\\}", "").split(",");
        int start = Math.max(1, Integer.parseInt(params.getOrDefault("TM_Start", "1")));
        int max = Integer.parseInt(params.getOrDefault("TM_MAX", "20"));
        if (start > rows.size())
            start = 1;
        Element table = child(result, "Table");
        table.setAttribute("Total", String.valueOf(rows.size()));
        table.setAttribute("Start", String.valueOf(start));
        Element fields = child(table, "RecordFieldList");
        for (String column : columns)
            child(fields, "FieldDescriptor").setAttribute("ID", column);
        Element group = child(table, "RecordGroup");
        group.setAttribute("ID", "all");
        for (int i = start - 1; i < rows.size() && i < start - 1 + max; i++)
        {
            Element record = child(group, "Record");
            record.setAttribute("ID", String.valueOf(i + 1));
            for (String column : columns)
                child(record, "Field").setAttribute("Value", rows.get(i).getOrDefault(column, ""));
        }
    }

    static Element child(Element parent, String name)
    {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    static Element parameter(Element parent, String id, String value)
    {
        Element p = child(parent, "Parameter");
        p.setAttribute("ID", id);
        p.setAttribute("Value", value);
        return p;
    }

    static void fail(Element result, String msg)
    {
        result.setAttribute("Status", "failure");
        child(result, "Msg").setTextContent(msg);
    }
}
