package eu.prideno.common.sdb;

/**
 * A database that runs queries, inline or from SQL files.
 */
public interface DatabaseConnection {
    /**
     * args fill the statement's placeholders in order.
     */
    Recordset executeQuery(String sql, Object... args);

    Recordset executeQueryFile(String name, Object... args);

    Iterable<String> listSqlFiles();
}
