/*
 * Base class for schema setup whose steps are the subclass's public, no-argument, void methods.
 * run stores the connection, finds these methods by reflection, and invokes "before" first, the
 * rest in ascending name order, and "after" last. A failing step is logged and later steps still
 * run, so run itself never fails because of a step. The other public methods forward to the stored
 * connection, so they work only after run has set it, such as from within steps.
 */
package eu.prideno.db;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.DatabaseTransaction;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.client.SdbClient;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseSchemaRunner implements DatabaseRunnable {
    /**
     * Null until run assigns it; every forwarding method reads it.
     */
    private SdbClientConnection db;

    /**
     * Protected and non-void, so it is never collected as a step.
     */
    protected SdbClientConnection.TableExpectation expectTable(String tableName) throws IOException {
        return db.expectTable(tableName);
    }

    /**
     * The forwarding methods below add no logic of their own. Steps call them instead of receiving
     * the connection as a parameter.
     */
    public void delete(String table, String rowId) throws IOException {
        db.delete(table, rowId);
    }

    public void delete(String table, int rowId) throws IOException {
        db.delete(table, rowId);
    }

    public void delete(String table, Recordset recordset) throws IOException {
        db.delete(table, recordset);
    }

    public String getDatabase() {
        return db.getDatabase();
    }

    public SdbClientConnection getDb() {
        return db;
    }

    public SdbManagementSystem getSms() {
        return db.getSms();
    }

    public SdbClient getSdbClient() {
        return db.getSdbClient();
    }

    public DatabaseTransaction newTransaction() {
        return db.newTransaction();
    }

    public SdbClientConnection.InsertStatement insert(String table) {
        return db.insert(table);
    }

    public SdbClientConnection.InsertStatement insert(String table, boolean onlyExistingFields) {
        return db.insert(table, onlyExistingFields);
    }

    public void insert(String table, Recordset recordset) throws IOException {
        db.insert(table, recordset);
    }

    public void insert(String table, Map<String, Object> record) throws IOException {
        db.insert(table, record);
    }

    public SdbClientConnection.SingleRowStatement insertOrUpdate(String table, String fields, Object... values) throws IOException {
        return db.insertOrUpdate(table, fields, values);
    }

    public SdbClientConnection.SingleRowStatement insertOrUpdate(String table, String rowId) {
        return db.insertOrUpdate(table, rowId);
    }

    public SdbClientConnection.UpdateStatement update(String table, String rowId) {
        return db.update(table, rowId);
    }

    public SdbClientConnection.UpdateStatement update(String table, int rowId) {
        return db.update(table, rowId);
    }

    public Recordset update(String table, Recordset recordset) throws IOException {
        return db.update(table, recordset);
    }

    public long update(String table, Map<String, Object> record) throws IOException {
        return db.update(table, record);
    }

    public Recordset select(String table) throws IOException {
        return db.select(table);
    }

    public Recordset select(String table, int id) throws IOException {
        return db.select(table, id);
    }

    public Recordset select(String table, String id) throws IOException {
        return db.select(table, id);
    }

    public Recordset select(String table, String checkFields, Object... checkValues) throws IOException {
        return db.select(table, checkFields, checkValues);
    }

    public Recordset select(String table, String[] fields, Object... checkValues) throws IOException {
        return db.select(table, fields, checkValues);
    }

    public void setProperty(String key, int value) {
        db.setProperty(key, value);
    }

    public void setProperty(String key, String value) {
        db.setProperty(key, value);
    }

    public String getPropertyStr(String key) {
        return db.getPropertyStr(key);
    }

    public int getPropertyInt(String key) {
        return db.getPropertyInt(key);
    }

    public boolean getPropertyBool(String key) {
        return db.getPropertyBool(key);
    }

    public DateTime getPropertyDateTime(String key) {
        return db.getPropertyDateTime(key);
    }

    public void setProperty(String key, boolean value) {
        db.setProperty(key, value);
    }

    public Recordset executeQuery(String sql, Object... args) {
        return db.executeQuery(sql, args);
    }

    public void executeCommand(String sql, Object... args) {
        db.executeCommand(sql, args);
    }

    public void setBaseForSqlFiles(Class cls) {
        db.setBaseForSqlFiles(cls);
    }

    public Iterable<String> listSqlFiles() {
        return db.listSqlFiles();
    }

    public Recordset executeQueryFile(String sqlFile, Object... args) {
        return db.executeQueryFile(sqlFile, args);
    }

    public void executeCommandFile(String sqlFile, Object... args) {
        db.executeCommandFile(sqlFile, args);
    }

    public String prepareSqlPath() {
        return db.prepareSqlPath();
    }

    public SdbManagementSystem getManagementSystem() {
        return db.getManagementSystem();
    }

    @Override
    public void run(SdbClientConnection db) throws IOException {
        this.db = db;
        // Points the SQL-file base at the concrete subclass, replacing the value DB.startDatabase
        // set.
        db.setBaseForSqlFiles(getClass());

        // Sorted in String order, so step10 runs before step2; zero-padded names keep numeric
        // order.
        TreeMap<String, Method> methodsToRun = new TreeMap<>();
        // getMethods returns only public methods, inherited ones included, so a private or
        // protected step is skipped.
        for (Method method : getClass().getMethods()) {
            Class<?> declaringClass = method.getDeclaringClass();
            // Object's wait, notify and notifyAll are public, void and take no parameters, so
            // Object's declarations must be excluded. Methods declared on this class are excluded
            // too.
            if (method.getParameterCount() != 0
                    || method.getReturnType() != void.class
                    || declaringClass == Object.class
                    || declaringClass == DatabaseSchemaRunner.class)
                continue;
            methodsToRun.put(method.getName(), method);
        }
        // before and after are both optional. Removing them keeps them out of the sorted pass, and
        // invoke ignores a null.
        Method before = methodsToRun.remove("before");
        Method after = methodsToRun.remove("after");

        invoke(before);
        // A failing step stops neither later steps nor after.
        methodsToRun.forEach((name, method) -> invoke(method));
        invoke(after);
    }

    /**
     * Errors are logged rather than thrown, so a failed step never reaches the caller of run.
     */
    private void invoke(Method method) {
        if (method == null)
            return;
        try {
            method.invoke(this);
        } catch (Exception e) {
            // method.invoke wraps whatever the step throws in an InvocationTargetException;
            // unwrapping it logs the step's own exception. Other exceptions, such as
            // IllegalAccessException, are logged as they are.
            Throwable ex = e;
            if (ex instanceof InvocationTargetException) {
                ex = ((InvocationTargetException) ex).getTargetException();
            }
            Log.error("Invocation error while initializing the database for method \"" + method.getName() + "\"", ex);
        }
    }
}
