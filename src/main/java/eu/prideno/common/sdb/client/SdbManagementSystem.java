/*
 * Names the database management systems a client connection can target; only Postgres is listed.
 */
package eu.prideno.common.sdb.client;

public enum SdbManagementSystem {
    Postgres
}
