/*
 * Session storage: lookup by id with optional expiry refresh, and saving with a TTL.
 */
package eu.prideno.wwwsrv.sessions;

public interface SessionCache {

	BaseSession get(String id, boolean updateTTL);

	void put(BaseSession session, int ttlSeconds);
}
