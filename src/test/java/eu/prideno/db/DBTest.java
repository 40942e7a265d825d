/*
 * Integration tests against a local Postgres catalog "prideno_test". The first test runs
 * DB.startDatabase with the Schema runner twice: once configured from config/database.config
 * (JSON) and once from db.conf (key=value lines), checking Schema's effects after each start. A
 * second test starts a child JVM whose schema runner fails in its constructor and checks the exit
 * code. The third test drives an SdbClientConnection directly through inserts, updates, selects,
 * deletes, recordsets, SQL files and properties.
 */
package eu.prideno.db;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.sdb.DynamicRecordset;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DBTest {
    static final SdbManagementSystem PG = SdbManagementSystem.Postgres;

    /**
     * The figures checked in checkSchemaRan ("ann3 bob6" and two rows) hold only if before runs
     * first, m1Fill runs before m2Grow, and after runs last.
     */
    public static class Schema extends DatabaseSchemaRunner {
        public void before() throws IOException {
            executeCommand("drop table if exists sdb_people");
            // Calling expectTable a second time covers the case where the table already exists.
            expectTable("sdb_people");
            expectTable("sdb_people");
            // The table made by expectTable has an "id" column, which m2Grow reads; only name and
            // score are added here.
            executeCommand("alter table sdb_people add name text, add score int");
        }

        public void m2Grow() throws IOException { // runs after m1Fill: by name, not as declared
            Recordset bob = select("sdb_people", "name", "bob");
            // update finds the row by the "id" entry of the map, so bob's score goes from 5 to 6.
            update("sdb_people", Map.of("id", bob.getValue("id"), "score", bob.getInteger("score") + 1));
        }

        public void m1Fill() throws IOException {
            insert("sdb_people", Map.of("name", "ann", "score", 3));
            insertOrUpdate("sdb_people", "name,score", "bob", 5);
        }

        public void after() throws IOException {
            // The row count is stored as a database property, and checkSchemaRan expects it to be
            // 2.
            setProperty("sdb.rows", select("sdb_people").getRowCount());
        }
    }

    /**
     * Walks the recordset from the first row to eof, writing name and score with no gap and a
     * space after each row, then trims the result; rows ann/3 and bob/6 give "ann3 bob6".
     */
    static String rows(Recordset rs) {
        StringBuilder sb = new StringBuilder();
        for (rs.first(); !rs.eof(); rs.next())
            sb.append(rs.getValue("NAME")).append(rs.getInteger("score")).append(' ');
        return sb.toString().trim();
    }

    /**
     * Drops the table and resets sdb.rows after checking, so the second start in the test begins
     * from the same state as the first.
     */
    void checkSchemaRan() throws IOException {
        SdbClientConnection db = DB.getDB();
        // The catalog comes from the config file, not from the "sdb_none" name passed to
        // startDatabase.
        assertEquals("prideno_test", db.getDatabase());
        assertEquals("ann3 bob6", rows(db.select("sdb_people")));
        assertEquals(2, db.getPropertyInt("sdb.rows"));
        db.executeCommand("drop table sdb_people");
        db.setProperty("sdb.rows", 0);
    }

    @Test
    void startDatabaseFromConfigFilesRunsSchema() throws IOException {
        File json = new File("config/database.config"), conf = new File("db.conf");
        // config/ is created relative to the working directory.
        json.getParentFile().mkdirs();
        try {
            Files.writeString(json.toPath(), "{\"catalog\": \"prideno_test\", \"password\": \"postgres\"}");
            DB.startDatabase("sdb_none", PG, Schema.class);
            checkSchemaRan();
            // The JSON file is removed before db.conf is written, so the second start can only
            // take its settings from db.conf.
            json.delete();
            Files.writeString(conf.toPath(), "DBMS=Postgres\nHost=127.0.0.1\nPort=5432\nUsername=postgres\nPassword=postgres\nCatalog=prideno_test\n");
            DB.startDatabase("sdb_none", PG, Schema.class);
            checkSchemaRan();
        } finally {
            json.delete();
            conf.delete();
        }
    }

    public static class Broken extends DatabaseSchemaRunner {
        public Broken() {
            throw new IllegalStateException("broken schema");
        }
    }

    public static void main(String[] args) throws IOException { // a service starting on Broken, run by the test below
        DB.startDatabase("prideno_test", PG, Broken.class);
    }

    @Test
    void failingSchemaRunnerStopsTheStart() throws Exception {
        // Runs DBTest.main in a fresh JVM with the same java binary and class path, because the
        // failing start ends its process with an exit code and would end this JVM too; inheritIO
        // shows the child's output here.
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), DBTest.class.getName()).inheritIO().start();
        // 504 & 0xff = 248 is the value waitFor returns.
        assertEquals(504 & 0xff, service.waitFor()); // exit(504), as after an IO error; the system keeps its low byte
    }

    @Test
    void crudPropertiesAndSqlFiles() throws IOException {
        // Opened directly by catalog name, without startDatabase or a schema runner.
        SdbClientConnection db = new SdbClientConnection(PG, "prideno_test");
        String t = "sdb_crud";
        db.executeCommand("drop table if exists " + t);
        db.expectTable(t);
        db.executeCommand("alter table " + t + " add name text, add score int, add joined timestamp");
        db.insert(t, Map.of("name", "ann", "score", 3, "joined", new DateTime("2024-05-01 10:20:30")));
        db.insertOrUpdate(t, "name,score", "bob", 5);
        // The second identical insertOrUpdate leaves a single bob row, as the "ann3 bob5" check
        // below shows.
        db.insertOrUpdate(t, "name,score", "bob", 5);
        Recordset rs = db.select(t);
        assertEquals("ann3 bob5", rows(rs));
        rs.first();
        assertEquals("2024-05-01 10:20:30", rs.getDateTime("joined").toString());
        rs.next();
        // The bob row was written without "joined", so its DateTime reads back as null.
        assertNull(rs.getDateTime("joined"));
        // The id is read as text; select takes it both as this String and, further on, as an int.
        String bob = rs.getValue("id");
        assertEquals("bob", db.select(t, bob).getValue("name"));
        assertEquals(1, db.update(t, Map.of("id", bob, "score", 7)));
        // update returns the number of rows it changed: 1 for bob, 0 for an id that has no row.
        assertEquals(0, db.update(t, Map.of("id", 999999, "score", 7)));
        assertEquals(7, db.select(t, Integer.parseInt(bob)).getInteger("score"));

        // Fields are declared first; each addRow then takes cells in field order, giving the rows
        // cy/1 and dee/1.
        DynamicRecordset more = new DynamicRecordset();
        more.addField("name");
        more.addField("score");
        for (String name : new String[]{"cy", "dee"}) {
            more.addRow();
            more.addCell(name);
            more.addCell(1);
        }
        db.insert(t, more);
        // Selects rows whose score is 1, which are only cy and dee, because ann has 3 and bob has
        // 7.
        Recordset ones = db.select(t, new String[]{"score"}, 1);
        assertEquals("cy1 dee1", rows(ones));
        DynamicRecordset change = new DynamicRecordset();
        change.addField("id");
        change.addField("score");
        change.addRow();
        change.addCell(bob);
        change.addCell(9);
        // The update is keyed by the id cell, moving bob from 7 to 9; the delete then removes the
        // cy and dee rows found above.
        db.update(t, change);
        db.delete(t, ones);
        assertEquals("ann3 bob9", rows(db.select(t)));

        // SQL files are looked up next to DBTest's class, and by_score.sql is the only one there;
        // executeQueryFile takes the name without ".sql", and with the argument "5" its first
        // column is expected to be bob.
        db.setBaseForSqlFiles(DBTest.class);
        assertIterableEquals(List.of("by_score.sql"), db.listSqlFiles());
        assertEquals("bob", db.executeQueryFile("by_score", "5").getValue(0));

        // nanoTime makes the key new on each run, so it starts with no value.
        String key = "sdb.test." + System.nanoTime();
        assertNull(db.getPropertyStr(key));
        db.setProperty(key, true);
        assertTrue(db.getPropertyBool(key));
        // A time without seconds reads back with ":00".
        db.setProperty(key, "2024-05-01 10:20");
        assertEquals("2024-05-01 10:20:00", db.getPropertyDateTime(key).toString());

        // A missing table fails with IOException, while bad SQL and a missing query file fail with
        // RuntimeException.
        assertThrows(IOException.class, () -> db.select("sdb_missing"));
        assertThrows(RuntimeException.class, () -> db.executeQuery("selec 1"));
        assertThrows(RuntimeException.class, () -> db.executeQueryFile("missing"));
    }
}
