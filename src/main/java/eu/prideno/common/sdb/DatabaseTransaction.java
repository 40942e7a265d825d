package eu.prideno.common.sdb;

/**
 * A transaction started on a database connection.
 */
public class DatabaseTransaction {
    /**
     * Visible only within the sdb package.
     */
    final DatabaseConnection connection;

    public DatabaseTransaction(DatabaseConnection connection) {
        this.connection = connection;
    }
}
