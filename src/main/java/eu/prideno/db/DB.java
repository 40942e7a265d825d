/*
 * Opens the process-wide database connection and runs an optional schema class against it.
 * startDatabase uses the first settings source that exists: config/database.config as JSON, then
 * db.conf as key/value pairs, then a shared password file, and finally the connection's own
 * defaults. getDB returns the stored connection, which is null until startDatabase assigns it. An
 * IOException during setup is logged, and the process exits with status 504.
 */
package eu.prideno.db;

import eu.prideno.common.files.FileUtils;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import eu.prideno.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

public class DB {
    private static SdbClientConnection db;

    /**
     * Filled by Gson. Absent fields stay null or 0 and are replaced with defaults below.
     */
    class DbConfig {
        SdbManagementSystem dbms;
        String host;
        int port;
        String user;
        String password;
        String catalog;
    }

    /**
     * @param name database name
     * @param type database management system
     * @param sqlClazz The class, which determines the folder structure with SQL file location
     * @throws IOException thrown if any of the underlying IO operations fail
     */
    public static void startDatabase(String name, SdbManagementSystem type, Class<? extends DatabaseRunnable> sqlClazz) throws IOException {
        try {
            File dbConfig = new File("db.conf");
            File dbJsonConfig = new File("config/database.config");
            File sharedPassword = new File("/dgs/firstrun/pack/DP_DB_PASSWORD");

            if (dbJsonConfig.exists()) {
                DbConfig config = GsonUtils.fromFile(dbJsonConfig, DbConfig.class);
                // Example: a file that sets only host gives Postgres, catalog = name, port 5432,
                // and user and password postgres.
                db = new SdbClientConnection(
                        config.dbms == null ? SdbManagementSystem.Postgres : config.dbms,
                        config.catalog == null ? name : config.catalog,
                        config.host == null ? "127.0.0.1" : config.host,
                        config.port == 0 ? 5432 : config.port,
                        config.user == null ? "postgres" : config.user,
                        config.password == null ? "postgres" : config.password
                );
            } else if (dbConfig.exists()) {
                StringList sl = new StringList();
                // Reads the keys DBMS, Host, Port, Username, Password and Catalog. DBMS must match
                // the name of an SdbManagementSystem constant.
                sl.loadFromFile("db.conf");
                SdbManagementSystem dbms = SdbManagementSystem.valueOf(sl.getValue("DBMS"));
                String host = sl.getValue("Host");
                int port = Integer.parseInt(sl.getValue("Port"));
                String user = sl.getValue("Username");
                String password = sl.getValue("Password");
                String catalog = sl.getValue("Catalog");
                Log.info("Connecting to " + dbms + " database \"" + catalog + "\" on " + host + ":" + port + " as \"" + user + "\".");
                db = new SdbClientConnection(dbms, catalog, host, port, user, password);
            } else if (sharedPassword.exists()) {
                db = new SdbClientConnection(type, name, "127.0.0.1", 5432, "postgres", FileUtils.readString(sharedPassword));
            } else {
                Log.warning("No database config (\"config/database.config\") file. Falling back to the default " + type + " configuration. Database \"" + name + "\".");
                db = new SdbClientConnection(type, name);
            }
            // Called before the null check, so a null sqlClazz is passed through as well.
            db.setBaseForSqlFiles(sqlClazz);
            if (sqlClazz != null) {
                try {
                    // Requires a no-argument constructor; setAccessible allows that constructor to
                    // be non-public.
                    @SuppressWarnings("JavaReflectionMemberAccess") Constructor<? extends DatabaseRunnable> declaredConstructor = sqlClazz.getDeclaredConstructor();
                    declaredConstructor.setAccessible(true);
                    DatabaseRunnable dr = declaredConstructor.newInstance();
                    dr.run(db);
                } catch (Exception ex) {
                    throw new IOException("Error while executing service schema", ex);
                }
            }
        } catch (IOException ex) {
            Log.error("Database schema was not initialised due to the following error. The application will now exit.");
            Log.error(ex);
            Runtime.getRuntime().exit(504);
        }
    }

    public static SdbClientConnection getDB() {
        return db;
    }
}
