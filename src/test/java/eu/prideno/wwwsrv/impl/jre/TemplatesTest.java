package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.common.files.StringList;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.HandlerClassRepository;
import eu.prideno.wwwsrv.annotations.Data;
import eu.prideno.wwwsrv.annotations.Fragment;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.sessions.BaseSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

// .gx pages, compiled resources, error pages, translations, design mode
class TemplatesTest {

    @Route("t")
    public static class H extends BaseCodeHandler {
        @Data
        public void rows() { getData().inlineCollection("rows").addRecord().set("n", "a").addRecord().set("n", "b"); }

        @Fragment
        public void frag(StringList out) { out.add("H" + getData().get("v")); }
    }

    static class Srv extends JrePreparedWebServer {
        Srv() { super("/templates/www/"); }

        @Override
        protected void listClasses(HandlerClassRepository rep) {
            // The scope is set before add, so H is registered under "action".
            rep.setCurrentScope("action");
            rep.add(H.class);
        }
    }

    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    static int port;

    static int start(Srv srv) throws Exception {
        int p;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) { p = s.getLocalPort(); }
        srv.startHttp(new InetSocketAddress("127.0.0.1", p));
        return p;
    }

    @BeforeAll
    static void startServer() throws Exception { port = start(new Srv()); }

    static HttpResponse<byte[]> get(int p, String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + p + path));
        // Builder.headers throws on an empty or odd-length array, hence the guard; arguments go as
        // name, value pairs.
        if (headers.length > 0) b.headers(headers);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static String body(HttpResponse<byte[]> r) { return new String(r.body(), UTF_8); }

    static String header(HttpResponse<?> r, String name) { return r.headers().firstValue(name).orElse(null); }

    /**
     * The session cookie name includes the port, and this uses the main server's port.
     */
    static String cookie(BaseSession s) { return "session_id_" + port + "=" + s.getId(); }

    @Test
    void pagesRunTheirCommands() throws Exception {
        HttpResponse<byte[]> r = get(port, "/index.gx");
        assertEquals(200, r.statusCode());
        List<String> lines = List.of(body(r).split("\n"));
        // Only the first 15 lines are compared here.
        assertEquals(List.of("<html>Hello", "V &lt;b&gt;&|&lt;b&gt;&amp;|<b>&|-|alt", "Ra", "Rb", "E1", "Sa", "Tb", "E3", "E4", "E5",
                "F<b>&", "H<b>&", "I&lt;b&gt;&amp;", "'x\\\"\\n' + ", "'y';"), lines.subList(0, 15));
        assertEquals("</html>", lines.get(17));

        r = get(port, "/x.gx");
        assertEquals("plain", body(r).trim());
        assertEquals("text/plain; charset=utf-8", header(r, "Content-Type"));
        assertEquals("attachment", header(r, "Content-Disposition"));

        r = get(port, "/x.html");
        // Asking for the .html name redirects permanently to the .gx page.
        assertEquals(301, r.statusCode());
        assertEquals("/x.gx", header(r, "Location"));

        r = get(port, "/favicon.ico");
        assertEquals("image/vnd.microsoft.icon", header(r, "Content-Type"));
        assertEquals("ICO1", body(r));

        // @session, @permission and @persist
        r = get(port, "/g.gx");
        // Without a session cookie the page redirects to the login page, passing the requested
        // page in the go parameter.
        assertEquals(302, r.statusCode());
        assertTrue(header(r, "Location").startsWith("/public/Login.gx?go="));
        BaseSession s = new BaseSession();
        s.register();
        // A registered session that lacks the admin permission gets 403.
        assertEquals(403, get(port, "/g.gx", "Cookie", cookie(s)).statusCode());
        s.addPermission("admin");
        s.getSessionValues().put("nick", "ann"); // session values, permissions, @Published properties; converters
        assertEquals("Cred\nann|1|" + s.getId() + "|2020-05-30 06:27|yes|", body(get(port, "/g.gx?c=red", "Cookie", cookie(s))).trim());
        // The request without c still starts with "Cred", so the value given in the previous
        // request was kept.
        assertTrue(body(get(port, "/g.gx", "Cookie", cookie(s))).startsWith("Cred\n"));
    }

    static String gunzip(HttpResponse<byte[]> r) throws Exception {
        // Asserts gzip encoding before inflating, so an uncompressed body fails here.
        assertEquals("gzip", header(r, "Content-Encoding"));
        return new String(new GZIPInputStream(new ByteArrayInputStream(r.body())).readAllBytes(), UTF_8);
    }

    @Test
    void importsServeOneGzipBundlePerFolder() throws Exception {
        String page = body(get(port, "/index.gx"));
        // Finds compiled bundle links in the page: the first checked is the script bundle, the
        // second the stylesheet one.
        Matcher m = Pattern.compile("(src|href)=\"(/compile/compiled-[^\"]+)\"").matcher(page);
        assertTrue(m.find());
        assertEquals("\n/* --- b.js --- */\n\nvar b;\n\n\n/* --- a.js --- */\n\nvar a;\n\n", gunzip(get(port, m.group(2))));
        assertTrue(m.find());
        assertTrue(gunzip(get(port, m.group(2))).contains("p{}"));
    }

    @Test
    void errorsRenderTheErrorPage() throws Exception {
        HttpResponse<byte[]> r = get(port, "/x.gx?t=1");
        assertEquals(404, r.statusCode());
        // The error page starts with "E", the code and the message, and also shows the ErrorResult
        // text in bold.
        assertTrue(body(r).startsWith("E404 Gone HTTP 404 Gone\n"));
        assertTrue(body(r).contains("<strong>eu.prideno.wwwsrv.ErrorResult: HTTP 404 Gone</strong>"));

        r = get(port, "/nope.gx");
        assertEquals(404, r.statusCode());
        // An unknown .gx name maps to pub/nope.html, and the quotes in the message come out
        // HTML-escaped.
        assertTrue(body(r).startsWith("E404 Public resource &#39;pub/nope.html&#39; not found."));
        assertEquals(500, get(port, "/x.gx?f=1").statusCode()); // a missing fragment is a server error
    }

    @Test
    void languageComesFromSessionThenAcceptLanguage() throws Exception {
        // Polish first in Accept-Language selects the Polish greeting.
        assertTrue(body(get(port, "/index.gx", "Accept-Language", "pl-PL,en")).startsWith("<html>Witaj\n"));
        BaseSession s = new BaseSession();
        s.register();
        s.changeLanguage("pl", false);
        // A language set on the session wins over an Accept-Language of en.
        assertTrue(body(get(port, "/index.gx", "Accept-Language", "en", "Cookie", cookie(s))).startsWith("<html>Witaj\n"));
        // The de entries have no match and are skipped, so pl is chosen ahead of en by order of
        // preference.
        assertTrue(body(get(port, "/index.gx", "Accept-Language", "de-DE,de;q=0.9,pl;q=0.8,en;q=0.7")).startsWith("<html>Witaj\n"));
        assertTrue(body(get(port, "/index.gx", "Accept-Language", "cs")).startsWith("<html>\nV ")); // listed, but without a lang file
    }

    @Test
    void designModeWorksOnTheSourceFolder() throws Exception {
        Path www = Path.of("src/templates/www");
        // Holds path and content pairs, relative to the source www folder.
        String[] files = { "pub/d.html", "@layout:main.html;\n@{lang:new Good day}!\n@{lang:newsTitle}\n@import javascript;\n@showdata;\n@logdata;\n@repeat:debug-values;\n@{debug-values:html!literal}\n@rend;\n",
                "lang/accept-public.list", "en=English\n", "lang/en.lang", "hello=Hi\nnewsTitle=News\n", "compile/javascript/c.js", "var c;\n" };
        // Steps by two over the pairs, creating each parent folder before writing.
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(www.resolve(files[i]).getParent());
            Files.writeString(www.resolve(files[i]), files[i + 1]);
        }
        // designModeEnabled is a static flag; its old value is restored in finally so other tests
        // see it unchanged.
        boolean wasDesign = JreDebuggableStaticFile.designModeEnabled;
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        JreDebuggableStaticFile.designModeEnabled = true; // as -DdesignMode=true
        try {
            Srv srv = new Srv();
            srv.setDesignMode(true);
            int p = start(srv);
            // System.out is redirected only around one request, so the log captures that page's
            // data dump; finally restores it as well.
            System.setOut(new PrintStream(log, true));
            String page = body(get(p, "/d.gx"));
            System.setOut(out);
            // In design mode, @import links the single source script rather than a compiled
            // bundle.
            assertTrue(page.startsWith("<html>Hi\nGood day!\nNews\n<script type=\"text/javascript\" src=\"/compile/javascript/c.js\"></script>\n"));
            assertTrue(page.contains("Available fragments"));
            assertTrue(log.toString().contains("#### Available data dictionary ####"));
            // Serving the page wrote a .list file naming the javascript folder's files.
            assertEquals(List.of("c.js"), Files.readAllLines(www.resolve("compile/javascript/.list")));
            assertEquals("var c;\n", body(get(p, "/compile/javascript/c.js")));

            // @{lang:new ...}, on a page with a layout, gave the text a symbol in the page and in the lang file
            List<String> saved = Files.readAllLines(www.resolve("pub/d.html"));
            assertEquals("@layout:main.html;", saved.get(0));
            String line = saved.get(1);
            assertTrue(line.matches("@\\{lang:[0-9a-f]+\\}!"), line);
            // substring(7, length - 2) strips the 7 characters of "@{lang:" and the 2 of "}!",
            // leaving the symbol the lang file now maps to the text.
            assertTrue(Files.readAllLines(www.resolve("lang/en.lang")).contains(line.substring(7, line.length() - 2) + "=Good day"));
            assertTrue(body(get(p, "/d.gx")).startsWith("<html>Hi\nGood day!\n"));

            // a lang file unreadable for a while (its time seen then) is read again, not saved empty by @{lang:new}
            Path lang = www.resolve("lang/en.lang"), kept = www.resolve("lang/en.kept");
            Files.move(lang, kept);
            // A directory in place of the lang file makes it unreadable while it still has a
            // modification time of 1000 ms.
            Files.setLastModifiedTime(Files.createDirectory(lang), FileTime.fromMillis(1000));
            get(p, "/d.gx");
            Files.delete(lang);
            // The real file comes back with that same time, so its time alone does not show that
            // it changed.
            Files.setLastModifiedTime(Files.move(kept, lang), FileTime.fromMillis(1000));
            Files.writeString(www.resolve("pub/d.html"), "@{lang:new Bye}\n");
            get(p, "/d.gx");
            // The earlier entry survives the save triggered by @{lang:new Bye}, so the file was
            // read again before writing.
            assertTrue(Files.readAllLines(lang).contains("hello=Hi"));
        } finally {
            System.setOut(out);
            JreDebuggableStaticFile.designModeEnabled = wasDesign;
            try (Stream<Path> all = Files.walk(www.getParent())) {
                // Reverse order deletes children before their folders.
                all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
            www.getParent().getParent().toFile().delete(); // src/, when empty
        }
    }
}
