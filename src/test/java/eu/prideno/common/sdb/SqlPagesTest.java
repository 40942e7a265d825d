/*
 * Rebuilds a Postgres table and starts a web server on it, then checks that a page template reads
 * the table through SQL and aggregations. It also checks that the stored action link the page
 * prints inserts a row, and that a failing query leaves the rest of the page working. Handler H
 * supplies the table as recordset data, along with each aggregation type over the score column.
 * The test needs a reachable database named prideno_test.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.HandlerClassRepository;
import eu.prideno.wwwsrv.annotations.Data;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.impl.jre.JrePreparedWebServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.*;

// @sql, @sqlfile and @sact on the server's default database; recordsets provided by a data handler
class SqlPagesTest {

    @Route("w")
    public static class H extends BaseCodeHandler {
        @Data
        public void agg() {
            Recordset rs = getWebServer().getDB().executeQuery("select name, score from sdb_web order by id");
            provideRecordsetData(rs, "agg");
            for (RecordsetAggregationType type : RecordsetAggregationType.values())
                provideRecordsetAggregation(rs, "agg", type, "score");
        }
    }

    static class Srv extends JrePreparedWebServer {
        Srv() { super(SqlPagesTest.class.getPackage()); }

        @Override
        protected void listClasses(HandlerClassRepository rep) {
            // The handler class is added under the "action" scope.
            rep.setCurrentScope("action");
            rep.add(H.class);
        }
    }

    /**
     * Sends a plain HTTP/1.1 GET to the local server, asserts status 200 and returns the body.
     */
    static String get(int port, String path) throws Exception {
        HttpResponse<String> r = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    @Test
    void pagesQueryTheDefaultDatabase() throws Exception {
        SdbClientConnection db = new SdbClientConnection(SdbManagementSystem.Postgres, "prideno_test");
        db.setBaseForSqlFiles(SqlPagesTest.class);
        db.executeCommand("drop table if exists sdb_web");
        db.executeCommand("create table sdb_web (id serial primary key, name text, score int)");
        db.executeCommand("insert into sdb_web (name, score) values ('ann', 3), ('bob', 6), ('cy', 10)");
        Srv srv = new Srv();
        srv.setDefaultDb(db);
        int port;
        // Binds port 0 to get a free port, then frees it so the server can take it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        srv.startHttp(new InetSocketAddress("127.0.0.1", port));

        String page = get(port, "/db.gx?min=5");
        int link = page.lastIndexOf("\n/__saction/");
        // Everything before the last line that starts with /__saction/ is compared; the aggregate
        // figures come from the three rows: 3 + 6 + 10 = 19, and 19 / 3 = 6.333333333333333.
        assertEquals("P bob 6\nP cy 10\nT cy 2\nS 19 A 6.333333333333333 M 10 3 cy", page.substring(0, link));
        // The printed action link, called with a name parameter, must run the stored action and
        // answer "added dee".
        assertEquals("added dee", get(port, page.substring(link + 1).trim() + "?name=dee").trim());
        assertEquals("dee", db.select("sdb_web", "score", 1).getValue("name"));
        // get also asserts status 200, so the page must still be served when min is not a number.
        assertTrue(get(port, "/db.gx?min=x").startsWith("T cy 2")); // a failing @sql leaves its scope empty
    }
}
