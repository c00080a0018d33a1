/*
 * Runs the servlet over real HTTP. start() launches the AP host program in its own JVM on a free
 * port and copies the webapp under target, with that port put into the copied config. It then
 * waits for the port to answer and starts Jetty on a free port; stop() shuts both down. Each test
 * acts like a browser with its own cookie store: it logs in and saves forms through logIn and set,
 * then checks pages, redirects, status codes and headers. The copied config and the AP host's log
 * are shared, so the reload test restores the config when it ends.
 */
package com.minezo.commoncgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet's jobs as a browser meets them: src/main/webapp (copied, with the AP port set) in an
 * embedded Jetty, the servlet's classes and native libraries in one class loader, and the AP host
 * stand-in started here.
 */
public class ServletTest
{
    /**
     * Static because start() fills them once for every test in the class; tests read apLog and
     * read or rewrite config.
     */
    private static Server server;
    private static Process apHost;
    private static File apLog;
    private static File config;
    private static String base;

    @BeforeClass
    public static void start() throws Exception
    {
        int apPort;
        // Binding port 0 yields a free port number; the socket is closed at once so the AP host
        // can bind it.
        try (ServerSocket s = new ServerSocket(0))
        {
            apPort = s.getLocalPort();
        }
        apLog = new File("target/aphost.log");
        // Runs the program straight from its source file with this JVM's java launcher. Its output
        // and errors go to target/aphost.log, which logOffEndsTheSession searches.
        apHost = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApHost.java", String.valueOf(apPort))
                .redirectErrorStream(true).redirectOutput(apLog).start();

        Path webapp = new File("target/test-webapp").toPath();
        Path source = new File("src/main/webapp").toPath();
        // Files.walk lists each directory before what it holds, so directories exist before files
        // are copied into them. REPLACE_EXISTING lets a second run overwrite the earlier copy.
        try (Stream<Path> files = Files.walk(source))
        {
            for (Path f : (Iterable<Path>)files::iterator)
            {
                Path to = webapp.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f))
                    Files.createDirectories(to);
                else
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        config = webapp.resolve("config/CCGI_Config.xml").toFile();
        // Replaces the port 10198 written in the shipped config with the AP host's port.
        writeConfig(read(config).replace("10198", String.valueOf(apPort)));

        // Polls up to 300 times, 100 ms apart (about 30 s), until the AP host accepts a
        // connection; if it never does, the loop just ends and the tests run anyway.
        for (int i = 0; i < 300; i++)
        {
            try (Socket s = new Socket("localhost", apPort))
            {
                break;
            }
            catch (Exception e)
            {
                Thread.sleep(100);
            }
        }

        server = new Server(0);
        WebAppContext context = new WebAppContext(webapp.toString(), "/commoncgi");
        // Lets the webapp take classes from the test's class path first; a native library can be
        // loaded by only one class loader in a JVM.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        // base ends in "?" so a test passes just the query string.
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/commoncgi/ccgi?";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
        apHost.destroy();
    }

    @Before
    public void newBrowser()
    {
        // HttpURLConnection uses the default CookieHandler. A fresh CookieManager carries the
        // session cookie between one test's own requests and keeps it from reaching other tests.
        CookieHandler.setDefault(new CookieManager());
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void writeConfig(String text) throws Exception
    {
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static class Response
    {
        int status;
        String body;
        HttpURLConnection connection;

        String header(String name)
        {
            return connection.getHeaderField(name);
        }
    }

    /**
     * A url that starts with "http", such as a Location header, is used as is; anything else is a
     * query added to base.
     */
    static Response request(String url, String form) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection)new URL(url.startsWith("http") ? url : base + url).openConnection();
        // Redirects are not followed, so tests can check the 302 and its Location.
        c.setInstanceFollowRedirects(false);
        if (null != form)
        {
            // Writing a body turns the request into a POST; without a form it stays a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response r = new Response();
        r.connection = c;
        r.status = c.getResponseCode();
        // getInputStream throws for 4xx and 5xx codes, so their body is read from the error
        // stream, which may be null.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = new String(readAll(in), StandardCharsets.UTF_8);
        return r;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream, or at once when in is null, giving an empty body.
        for (int n; null != in && (n = in.read(buf)) > 0; )
            body.write(buf, 0, n);
        return body.toByteArray();
    }

    static Response get(String url) throws Exception
    {
        return request(url, null);
    }

    static String enc(String s) throws Exception
    {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Posts the Login form of login.xhtml with action Get_Session and main.xhtml as the next page.
     */
    static Response logIn(String query, String user) throws Exception
    {
        return request(query + "&Page=file%3Alogin.xhtml", "CCGI_Form_ID=Login&CCGI_Form_ActionType=Get_Session"
                + "&CCGI_Form_NextPage=file%3Amain.xhtml&UserName=" + enc(user));
    }

    /**
     * Posts the Edit form of edit.xhtml with action Set; fields must already be URL-encoded.
     */
    static Response set(String query, String nextPage, String fields) throws Exception
    {
        return request(query + "&Page=file%3Aedit.xhtml", "CCGI_Form_ID=Edit&CCGI_Form_ActionType=Set"
                + "&CCGI_Form_NextPage=" + enc(nextPage) + "&" + fields);
    }

    @Test
    public void firstPageThroughTmi() throws Exception
    {
        // Without Page, the product's first page is served.
        Response r = get("ApHost=Demo&CGIAlias=tmi");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<h1>Demo product</h1>"));
        assertTrue(r.body, r.body.contains("<a href=\"/commoncgi/ccgi?ApHost=Demo&CGIAlias=tmi&Page=file%3Alogin.xhtml\">Log in</a>"));
    }

    @Test
    public void apDataThroughCubic() throws Exception
    {
        String q = "ApHost=Cubic&CGIAlias=cubic";
        assertEquals(302, logIn(q, "carol").status);
        assertEquals(302, set(q, "file:main.xhtml", "Name=Carol&Note=hi").status);
        Response r = get(q + "&Page=file%3Amain.xhtml");
        assertTrue(r.body, r.body.contains("<span id=\"name\">Carol</span>"));
        assertTrue(r.body, r.body.contains("<textarea name=\"Note\" cols=\"40\" rows=\"3\">hi</textarea>"));
    }

    @Test
    public void logInStoresTheSessionAndOpensThePageThatNeedsIt() throws Exception
    {
        String q = "ApHost=Login&CGIAlias=tmi";
        Response r = get(q + "&Page=file%3Amain.xhtml");
        assertTrue(r.body, r.body.contains("<h1>Error 200</h1>"));
        assertTrue(r.body, r.body.contains("You are not logged in. Click <a href=\"javascript:RedirectWithDelay('/commoncgi/ccgi?ApHost=Login\\u0026CGIAlias=tmi\\u0026Page=file\\u00253Aindex.xhtml', 0);\">here</a>"));

        // An empty user name leaves the browser on the login page with a message instead of
        // redirecting.
        r = logIn(q, "");
        assertTrue(r.body, r.body.contains("<p class=\"message\">Please enter a user name.</p>"));

        r = logIn(q, "alice");
        assertEquals(302, r.status);
        // A successful login redirects to the form's next page with CCGI_Page_Forward=yes added.
        assertTrue(r.header("Location"), r.header("Location").endsWith("/commoncgi/ccgi?ApHost=Login&CGIAlias=tmi&Page=file%3Amain.xhtml&CCGI_Page_Forward=yes"));
        r = get(r.header("Location"));
        assertTrue(r.body, r.body.contains("<h1>Main</h1>"));
    }

    @Test
    public void setFormStoresTheValuesAndForwardsToNextPage() throws Exception
    {
        String q = "ApHost=Form&CGIAlias=tmi";
        logIn(q, "bob");
        // Non-ASCII text must round-trip unchanged, and '<' must come back escaped inside the
        // textarea.
        Response r = set(q, "file:main.xhtml", "Name=" + enc("Zoë 日本") + "&Note=" + enc("a<b"));
        assertEquals(302, r.status);
        assertTrue(r.header("Location"), r.header("Location").endsWith("Page=file%3Amain.xhtml&CCGI_Page_Forward=yes"));
        r = get(r.header("Location"));
        assertTrue(r.body, r.body.contains("<input type=\"text\" name=\"Name\" size=\"20\" value=\"Zoë 日本\">"));
        assertTrue(r.body, r.body.contains("rows=\"3\">a&lt;b</textarea>"));

        // When every value is empty, nothing is saved and the edit page answers with a message.
        r = set(q, "file:main.xhtml", "Name=&Note=");
        assertTrue(r.body, r.body.contains("<p class=\"message\">Nothing to save: every value is empty.</p>"));

        // The same Set request also works when every parameter, the query ones included, is posted
        // to the bare servlet URL.
        r = request(base.replace("?", ""), q + "&Page=file%3Aedit.xhtml&CCGI_Form_ID=Edit&CCGI_Form_ActionType=Set"
                + "&CCGI_Form_NextPage=file%3Amain.xhtml&Name=Bob");
        assertEquals(302, r.status);
    }

    @Test
    public void tablePagesThroughTheRows() throws Exception
    {
        String q = "ApHost=Table&CGIAlias=tmi";
        logIn(q, "tom");
        // Saves seven rows; the table page then shows five of them per page.
        for (int i = 1; i <= 7; i++)
            set(q, "file:main.xhtml", "Name=row" + i + "&Note=n" + i);
        Response r = get(q + "&Page=file%3Atable.xhtml");
        assertTrue(r.body, r.body.contains("<td>row1</td>") && r.body.contains("<td>row5</td>") && !r.body.contains("row6"));
        int at = r.body.indexOf("&CCGI_Table_Action=List:next");
        assertTrue(r.body, at > 0);
        // Cuts the link out of the page, from just after the nearest href=" before the marker to
        // the closing quote after it.
        String next = r.body.substring(r.body.lastIndexOf("href=\"", at) + 6, r.body.indexOf('"', at));
        // The link carries the current page's start together with the total and page size, not the
        // next start.
        assertTrue(next, next.contains("CCGI_TM_Start=List:1&CCGI_TM_Total=List:7&CCGI_TM_MAX=List:5"));

        // The link is server-relative, so host and port are put before it.
        r = get("http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + next);
        assertTrue(r.body, r.body.contains("<td>row6</td>") && r.body.contains("<td>row7</td>") && !r.body.contains("row5"));
        // Start 6, count 2, total 7 and five per page give "Rows 6-7 of 7".
        assertTrue(r.body, r.body.contains("Rows 6-7 of 7"));
    }

    @Test
    public void filesFollowTheAccessFolders() throws Exception
    {
        String q = "ApHost=Files&CGIAlias=tmi";
        // A file under public is served to anyone, with its content type.
        Response r = get(q + "&File=public/readme.txt");
        assertEquals(200, r.status);
        assertEquals("text/plain", r.header("Content-Type"));
        assertEquals("Anyone may read this file.\n", r.body);
        // A page file and a private file both answer 404 before login.
        assertEquals(404, get(q + "&File=login.xhtml").status);
        assertEquals(404, get(q + "&File=private/report.txt").status);
        logIn(q, "dan");
        assertEquals("Only a logged-in user may read this file.\n", get(q + "&File=private/report.txt").body);

        // A page placed outside the product's folders and reached through ../../ must be refused
        // with error 204.
        File sibling = new File("stubs/productX/page.xhtml");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), "<html KeepSession=\"no\"><body><p>Beside the product</p></body></html>".getBytes(StandardCharsets.UTF_8));
        try
        {
            assertTrue(get(q + "&Page=" + enc("file:../../productX/page.xhtml")).body.contains("<h1>Error 204</h1>"));
        }
        finally
        {
            // The file and its folder are removed even when the assertion fails.
            sibling.delete();
            sibling.getParentFile().delete();
        }
    }

    @Test
    public void logOffEndsTheSession() throws Exception
    {
        String q = "ApHost=Logoff&CGIAlias=tmi";
        logIn(q, "eve");
        // CCGI_Logoff=yes redirects to the same page without the forward flag and tells the AP
        // host to end the session, as its log shows. Later pages then need a new login.
        Response r = get(q + "&Page=file%3Aindex.xhtml&CCGI_Logoff=yes");
        assertEquals(302, r.status);
        assertTrue(r.header("Location"), r.header("Location").endsWith("/commoncgi/ccgi?ApHost=Logoff&CGIAlias=tmi&Page=file%3Aindex.xhtml"));
        assertTrue(read(apLog), read(apLog).contains("EndSession CCGI"));
        assertTrue(get(q + "&Page=file%3Amain.xhtml").body.contains("<h1>Error 200</h1>"));
    }

    @Test
    public void tunnelReturnsTheDecodedApData() throws Exception
    {
        String q = "ApHost=Tunnel&CGIAlias=tmi";
        logIn(q, "fay");
        set(q, "file:main.xhtml", "Note=" + enc("tunnelled ü"));
        // ApTunnelData names the AP value to return as plain text. The content type is compared in
        // lower case without spaces, so either spelling of the charset matches.
        Response r = get(q + "&ApTunnelData=Note");
        assertEquals(200, r.status);
        assertEquals("text/plain;charset=utf-8", r.header("Content-Type").toLowerCase().replace(" ", ""));
        assertEquals("tunnelled ü", r.body);
        // Through the cubic alias the same tunnel request answers 404.
        assertEquals(404, get("ApHost=Tunnel&CGIAlias=cubic&ApTunnelData=Note").status);
    }

    @Test
    public void reloadTakesAChangedConfig() throws Exception
    {
        String old = read(config);
        // A form body of "Name=" followed by 2048 x's, used to test the post size limit.
        String big = "Name=" + new String(new char[2048]).replace('\0', 'x');
        try
        {
            // An unparsable config makes the reload answer CCGI_Reload_Failure, while the config
            // already loaded keeps working.
            writeConfig("<CCGI_Config>");
            assertTrue(get("CCGI_Reload=yes").body.startsWith("CCGI_Reload_Failure"));
            assertEquals(302, logIn("ApHost=Reload&CGIAlias=tmi", "ivy").status);

            // Shrinking MaxPostSize from 64 to 1 makes the big body answer 413.
            writeConfig(old.replace("<MaxPostSize>64</MaxPostSize>", "<MaxPostSize>1</MaxPostSize>"));
            Response r = get("CCGI_Reload=yes");
            assertTrue(r.body, r.body.startsWith("CCGI_Reload_Success"));
            assertEquals(413, set("ApHost=Reload&CGIAlias=tmi", "file:main.xhtml", big).status);
        }
        finally
        {
            // Restores and reloads the original config whatever happens, so later tests see
            // MaxPostSize 64 again.
            writeConfig(old);
            get("CCGI_Reload=yes");
        }
        // Back under the shipped limit, a body of the same size is accepted.
        assertEquals(302, logIn("ApHost=Reload&CGIAlias=tmi", big).status);
    }

    @Test
    public void badUrlsAnswerErrorPages() throws Exception
    {
        Response r = get("CGIAlias=tmi");
        // Without ApHost the request answers error 202, and the error page still names the server
        // Demo.
        assertTrue(r.body, r.body.contains("<h1>Error 202</h1>") && r.body.contains("<p>Server: Demo</p>"));
        assertTrue(r.body, r.body.contains("The URL is not in the right format."));
        // An alias that is not registered answers the text of code 203.
        r = get("ApHost=Demo&CGIAlias=nothing");
        assertTrue(r.body, r.body.contains("<strong>\nThe product is not registered.\n</strong>"));
    }

    @Test
    public void programPageGetsItsArgumentsAndLines() throws Exception
    {
        String q = "ApHost=Cmd&CGIAlias=tmi";
        logIn(q, "gus");
        // Saves with the program page cmd:page.sh as the next page; following the redirect with
        // ApInfo added runs the program.
        Response r = set(q, "cmd:page.sh", "Name=Gus&Note=" + enc("x=1%"));
        r = get(r.header("Location") + "&ApInfo=k1");
        assertTrue(r.body, r.body.contains("<p id=\"args\">ApInfo=k1 Locale=en Length=23</p>"));
        // The saved values reach the program as key=value lines, with the '=' and '%' of "x=1%"
        // written as %3D and %25.
        assertTrue(r.body, r.body.contains("Note=x%3D1%25") && r.body.contains("Name=Gus"));
    }

    @Test
    public void urlPageShowsWhatTheServerAnswers() throws Exception
    {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StringBuffer posted = new StringBuffer();
        // Records what the servlet posts and answers with a page naming the request method.
        http.createContext("/page", exchange -> {
            posted.append(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            byte[] page = ("<html KeepSession=\"no\"><body><p>From " + exchange.getRequestMethod() + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        http.start();
        try
        {
            Response r = get("ApHost=Url&CGIAlias=tmi&Page=" + enc("url:http://127.0.0.1:" + http.getAddress().getPort() + "/page"));
            assertTrue(r.body, r.body.contains("<p>From POST</p>"));
            // The servlet fetches a url: page with POST and sends the locale in the body.
            assertTrue(posted.toString(), posted.toString().contains("CCGI_Locale=en"));
        }
        finally
        {
            http.stop(0);
        }

        try (ServerSocket silent = new ServerSocket(0))
        {
            // This server reads the request, closes its sending side without any answer and waits
            // up to 5 s for the servlet to close. Errors are ignored because only the servlet's
            // reaction is checked.
            new Thread(() -> {
                try (Socket s = silent.accept())
                {
                    s.getInputStream().read(new byte[65536]);
                    s.shutdownOutput();
                    s.setSoTimeout(5000);
                    readAll(s.getInputStream());
                }
                catch (Exception e)
                {
                }
            }).start();
            Response r = get("ApHost=Url&CGIAlias=tmi&Page=" + enc("url:http://127.0.0.1:" + silent.getLocalPort() + "/page"));
            // A page server that answers nothing gives error 301.
            assertTrue(r.body, r.body.contains("<h1>Error 301</h1>"));
        }
    }

    @Test
    public void apRedirectSendsTheBrowserThere() throws Exception
    {
        String q = "ApHost=Redirect&CGIAlias=tmi";
        logIn(q, "hal");
        // Saving a Redirect value makes the response redirect to that page rather than to the
        // form's next page, main.xhtml.
        Response r = set(q, "file:main.xhtml", "Name=Hal&Redirect=" + enc("file:table.xhtml"));
        assertEquals(302, r.status);
        assertTrue(r.header("Location"), r.header("Location").endsWith("ApHost=Redirect&CGIAlias=tmi&Page=file%3Atable.xhtml&CCGI_Page_Forward=yes"));
    }

    @Test
    public void postOverMaxPostSizeAnswers413() throws Exception
    {
        // A 70000-character body is refused with 413 under the shipped MaxPostSize of 64.
        String big = "Name=" + new String(new char[70000]).replace('\0', 'x');
        assertEquals(413, set("ApHost=Big&CGIAlias=tmi", "file:main.xhtml", big).status);
    }
}
