/*
 * Builds SQL for one catalog by placing table and field names into the text and passing values as
 * '?' parameters, then runs it through an SdbClient. It also reads SQL files from the classpath
 * and keeps a key-value properties table that is created on first use. The private query and
 * command wrap SQLException in IOException for the table helpers; executeQuery and executeCommand
 * wrap it in RuntimeException for the interface methods and the properties. Each statement runs on
 * its own connection.
 */
package eu.prideno.common.sdb.client;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.common.sdb.DatabaseTransaction;
import eu.prideno.common.sdb.Recordset;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

/**
 * A connection to one database catalog. Rows are keyed by an "id" column.
 */
public class SdbClientConnection implements DatabaseConnection {
    private final SdbManagementSystem dbms;
    private final String catalog;
    private final SdbClient sdbClient;
    /**
     * While this is null, SQL files resolve against the runtime class, so a subclass's package is
     * used.
     */
    private Class<?> baseForSqlFiles;
    /**
     * Volatile so every thread sees the flag once it is set. Two threads may still both run the
     * create statement, which is harmless because of "if not exists".
     */
    private volatile boolean propertiesReady = false;

    /**
     * This class and the three below only hold a table name and, for some, a row id or a flag;
     * they have no methods of their own.
     */
    public static class TableExpectation {
        final String table;

        TableExpectation(String table) {
            this.table = table;
        }
    }

    public static class InsertStatement {
        final String table;
        final boolean onlyExistingFields;

        InsertStatement(String table, boolean onlyExistingFields) {
            this.table = table;
            this.onlyExistingFields = onlyExistingFields;
        }
    }

    public static class SingleRowStatement {
        final String table;
        final String rowId;

        SingleRowStatement(String table, String rowId) {
            this.table = table;
            this.rowId = rowId;
        }
    }

    public static class UpdateStatement {
        final String table;
        final String rowId;

        UpdateStatement(String table, String rowId) {
            this.table = table;
            this.rowId = rowId;
        }
    }

    public SdbClientConnection(SdbManagementSystem dbms, String catalog, String host, int port, String user, String password) {
        this.dbms = dbms;
        this.catalog = catalog;
        this.sdbClient = new SdbClient(dbms, host, port, catalog, user, password);
    }

    public SdbClientConnection(SdbManagementSystem dbms, String catalog) {
        // Defaults to the local server on the standard PostgreSQL port.
        this(dbms, catalog, "127.0.0.1", 5432, "postgres", "postgres");
    }

    public String getDatabase() {
        return catalog;
    }

    public SdbManagementSystem getSms() {
        return dbms;
    }

    public SdbManagementSystem getManagementSystem() {
        return dbms;
    }

    public SdbClient getSdbClient() {
        return sdbClient;
    }

    /**
     * The returned object only holds this connection; statements still run through SdbClient, each
     * on its own connection.
     */
    public DatabaseTransaction newTransaction() {
        return new DatabaseTransaction(this);
    }

    /**
     * Creates the table with an "id serial primary key" column when it is missing.
     */
    public TableExpectation expectTable(String table) throws IOException {
        // The table name goes into the SQL text as given, so it must be a valid identifier. An
        // existing table is left unchanged, whatever its columns.
        command("create table if not exists " + table + " (id serial primary key)");
        return new TableExpectation(table);
    }

    /**
     * Only builds a holder; no SQL runs.
     */
    public InsertStatement insert(String table) {
        return new InsertStatement(table, false);
    }

    public InsertStatement insert(String table, boolean onlyExistingFields) {
        return new InsertStatement(table, onlyExistingFields);
    }

    public void insert(String table, Map<String, Object> record) throws IOException {
        ArrayList<String> fields = new ArrayList<>(record.keySet());
        // keySet and values walk an unchanged map in the same order, so each field name lines up
        // with its value.
        command(insertSql(table, fields), record.values().toArray());
    }

    public void insert(String table, Recordset recordset) throws IOException {
        ArrayList<String> fields = new ArrayList<>();
        for (int i = 0; i < recordset.getFieldCount(); i++) {
            fields.add(recordset.getFieldName(i));
        }
        String sql = insertSql(table, fields);
        // One insert per row, each on its own connection; the recordset's cursor ends past the
        // last row.
        for (recordset.first(); !recordset.eof(); recordset.next()) {
            command(sql, rowValues(recordset));
        }
    }

    /**
     * Inserts a row with the fields' values unless one holding them exists.
     *
     * @return the row, existing or inserted
     */
    public SingleRowStatement insertOrUpdate(String table, String fields, Object... values) throws IOException {
        // For fields "name, kind" this selects with "where name = ? and kind = ?" ordered by id,
        // so when several rows match, the one with the lowest id is returned.
        Recordset rs = select(table, fields, values);
        if (rs.getRowCount() == 0) {
            // query rather than command is needed here so that the row produced by "returning id"
            // can be read.
            rs = query(insertSql(table, splitFields(fields)) + " returning id", values);
        }
        rs.first();
        // Requires an "id" column in the result; without it getValue throws
        // IllegalArgumentException.
        return new SingleRowStatement(table, rs.getValue("id"));
    }

    public SingleRowStatement insertOrUpdate(String table, String rowId) {
        return new SingleRowStatement(table, rowId);
    }

    public UpdateStatement update(String table, String rowId) {
        return new UpdateStatement(table, rowId);
    }

    public UpdateStatement update(String table, int rowId) {
        return new UpdateStatement(table, String.valueOf(rowId));
    }

    /**
     * Updates the row with the map's "id" to the map's other values.
     *
     * @return the count of rows updated
     */
    public long update(String table, Map<String, Object> record) throws IOException {
        ArrayList<String> fields = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        Object id = null;
        for (Map.Entry<String, Object> e : record.entrySet()) {
            // The id key is matched without regard to case, left out of the set list, and bound
            // last to fill the final "where id = ?". If the map has no id, null is bound, "id =
            // null" is never true in SQL, and 0 is returned.
            if (e.getKey().equalsIgnoreCase("id")) {
                id = e.getValue();
            } else {
                fields.add(e.getKey());
                values.add(e.getValue());
            }
        }
        values.add(id);
        return command(updateSql(table, fields), values.toArray());
    }

    /**
     * Updates every row of the recordset by its id.
     */
    public Recordset update(String table, Recordset recordset) throws IOException {
        ArrayList<String> fields = new ArrayList<>();
        for (int i = 0; i < recordset.getFieldCount(); i++) {
            // As with the map form, id is removed from the set list and bound last; a recordset
            // without an id field throws on the first row.
            if (!recordset.getFieldName(i).equalsIgnoreCase("id")) {
                fields.add(recordset.getFieldName(i));
            }
        }
        String sql = updateSql(table, fields);
        for (recordset.first(); !recordset.eof(); recordset.next()) {
            ArrayList<Object> values = new ArrayList<>();
            for (String field : fields) {
                values.add(recordset.getValue(field));
            }
            values.add(recordset.getValue("id"));
            command(sql, values.toArray());
        }
        // The same recordset is returned, with its cursor past the last row.
        return recordset;
    }

    public void delete(String table, String rowId) throws IOException {
        // The text id is bound untyped and cast by the server, while the int overload below binds
        // a number.
        command("delete from " + table + " where id = ?", rowId);
    }

    public void delete(String table, int rowId) throws IOException {
        command("delete from " + table + " where id = ?", rowId);
    }

    public void delete(String table, Recordset recordset) throws IOException {
        // One delete per row, each on its own connection.
        for (recordset.first(); !recordset.eof(); recordset.next()) {
            delete(table, recordset.getValue("id"));
        }
    }

    public Recordset select(String table) throws IOException {
        // Rows come back sorted by id.
        return query("select * from " + table + " order by id");
    }

    public Recordset select(String table, int id) throws IOException {
        return query("select * from " + table + " where id = ?", id);
    }

    public Recordset select(String table, String id) throws IOException {
        return query("select * from " + table + " where id = ?", id);
    }

    /**
     * @param checkFields comma separated field names, each to equal its value
     */
    public Recordset select(String table, String checkFields, Object... checkValues) throws IOException {
        // Names are trimmed, so "a, b" and "a,b" build the same filter.
        return select(table, splitFields(checkFields).toArray(new String[0]), checkValues);
    }

    public Recordset select(String table, String[] fields, Object... checkValues) throws IOException {
        StringBuilder sql = new StringBuilder("select * from ").append(table);
        for (int i = 0; i < fields.length; i++) {
            // The first field gets "where" and the rest get "and". An empty array leaves no
            // filter, so every row is returned. checkValues must match the fields in count and
            // order.
            sql.append(i == 0 ? " where " : " and ").append(fields[i]).append(" = ?");
        }
        return query(sql.append(" order by id").toString(), checkValues);
    }

    public void setProperty(String key, String value) {
        expectProperties();
        // The upsert needs the key column to be the primary key, which expectProperties creates;
        // setting a key again replaces its value.
        executeCommand("insert into sdb_properties (key, value) values (?, ?) on conflict (key) do update set value = excluded.value", key, value);
    }

    public void setProperty(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    public void setProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    /**
     * @return the property's value, null when it is not set
     */
    public String getPropertyStr(String key) {
        expectProperties();
        Recordset rs = executeQuery("select value from sdb_properties where key = ?", key);
        // Reads the only selected column of the first row.
        return rs.getRowCount() == 0 ? null : rs.getValue(0);
    }

    /**
     * @return the property's value, 0 when it is not set
     */
    public int getPropertyInt(String key) {
        String value = getPropertyStr(key);
        // Non-numeric stored text throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public boolean getPropertyBool(String key) {
        String value = getPropertyStr(key);
        // A missing property reads as false.
        return "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public DateTime getPropertyDateTime(String key) {
        String value = getPropertyStr(key);
        return value == null ? null : new DateTime(value);
    }

    private void expectProperties() {
        // The flag is set only after the create succeeds, so a failed create is tried again on the
        // next call.
        if (!propertiesReady) {
            executeCommand("create table if not exists sdb_properties (key text primary key, value text)");
            propertiesReady = true;
        }
    }

    @Override
    public Recordset executeQuery(String sql, Object... args) {
        try {
            return sdbClient.query(sql, args);
        } catch (SQLException ex) {
            // Unchecked because the interface methods declare no checked exceptions; the
            // SQLException stays attached as the cause.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    public void executeCommand(String sql, Object... args) {
        try {
            sdbClient.command(sql, args);
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * SQL files are then read from the "sql" folder of the class's package.
     */
    public void setBaseForSqlFiles(Class<?> cls) {
        baseForSqlFiles = cls;
    }

    public String prepareSqlPath() {
        // A base class in package a.b gives "/a/b/sql/"; the leading slash makes resource lookups
        // absolute rather than relative to the class.
        return "/" + baseClass().getPackageName().replace('.', '/') + "/sql/";
    }

    @Override
    public Recordset executeQueryFile(String sqlFile, Object... args) {
        // The file is read on every call; nothing is cached.
        return executeQuery(readSqlFile(sqlFile), args);
    }

    public void executeCommandFile(String sqlFile, Object... args) {
        executeCommand(readSqlFile(sqlFile), args);
    }

    /**
     * @return the names of the SQL files found in the folder or jar under {@link #prepareSqlPath()}
     */
    @Override
    public Iterable<String> listSqlFiles() {
        List<String> names = new ArrayList<>();
        String path = prepareSqlPath();
        URL url = baseClass().getResource(path);
        if (url == null) {
            return names;
        }
        try {
            // In a jar, the whole entry list is filtered down to direct children of the folder.
            // With prefix "a/b/sql/", "a/b/sql/x.sql" is kept, while the folder entry itself and
            // "a/b/sql/sub/y.sql" are not.
            if (url.getProtocol().equals("jar")) {
                JarURLConnection jar = (JarURLConnection) url.openConnection();
                String prefix = path.substring(1);
                Enumeration<JarEntry> entries = jar.getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(prefix) && name.length() > prefix.length() && name.indexOf('/', prefix.length()) < 0) {
                        names.add(name.substring(prefix.length()));
                    }
                }
            } else {
                // On the file system, subfolders are excluded by the isFile filter, and listFiles
                // returns null when the folder cannot be read.
                File[] files = new File(url.toURI()).listFiles(File::isFile);
                if (files != null) {
                    for (File file : files) {
                        names.add(file.getName());
                    }
                }
            }
        } catch (IOException | URISyntaxException ex) {
            throw new RuntimeException("Could not list the SQL files in " + path, ex);
        }
        // Natural String order is case-sensitive, so "B.sql" sorts before "a.sql".
        names.sort(String::compareTo);
        return names;
    }

    private Class<?> baseClass() {
        return baseForSqlFiles == null ? getClass() : baseForSqlFiles;
    }

    private String readSqlFile(String sqlFile) {
        // "list" and "list.sql" both resolve to "/a/b/sql/list.sql" for a base class in package
        // a.b.
        String name = prepareSqlPath() + (sqlFile.endsWith(".sql") ? sqlFile : sqlFile + ".sql");
        try (InputStream is = baseClass().getResourceAsStream(name)) {
            if (is == null) {
                throw new RuntimeException("SQL file " + name + " not found");
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new RuntimeException("Could not read SQL file " + name, ex);
        }
    }

    private static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        // Empty pieces are kept, so a trailing comma yields an empty field name.
        for (String field : fields.split(",")) {
            list.add(field.trim());
        }
        return list;
    }

    private static String insertSql(String table, List<String> fields) {
        // For table t with fields a and b this gives "insert into t (a, b) values (?, ?)".
        return "insert into " + table + " (" + String.join(", ", fields) + ") values ("
                + String.join(", ", Collections.nCopies(fields.size(), "?")) + ")";
    }

    private static String updateSql(String table, List<String> fields) {
        // For table t with fields a and b this gives "update t set a = ?, b = ? where id = ?", so
        // callers must bind the id last.
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(fields.get(i)).append(" = ?");
        }
        return sql.append(" where id = ?").toString();
    }

    private static Object[] rowValues(Recordset recordset) {
        Object[] values = new Object[recordset.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = recordset.getValue(i);
        }
        return values;
    }

    private Recordset query(String sql, Object... args) throws IOException {
        try {
            return sdbClient.query(sql, args);
        } catch (SQLException ex) {
            // The SQLException stays attached as the cause for the table helpers that declare
            // IOException.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private int command(String sql, Object... args) throws IOException {
        try {
            return sdbClient.command(sql, args);
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
