/*
 * Step run once with the open connection, here by DB.startDatabase.
 */
package eu.prideno.db;

import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;

public interface DatabaseRunnable {
    void run(SdbClientConnection db) throws IOException;
}
