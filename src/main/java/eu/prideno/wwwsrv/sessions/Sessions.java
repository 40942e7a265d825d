/*
 * Live sessions sit in an in-memory map guarded by CS, backed by the Redis cache. validateSession
 * checks memory first, then falls back to Redis and keeps the result in memory. Redis therefore
 * lets a session outlive this process's map. registerSession assigns an id and saves the session,
 * storeSession saves it again after changes, and forgetSession drops both copies.
 */
package eu.prideno.wwwsrv.sessions;

import eu.prideno.wwwsrv.BaseWebServer;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

// This class keeps track of all registered sessions and provides some
// useful session functions
public class Sessions {
	private static final Object CS = new Object();
	private static final HashMap<String, BaseSession> SESSIONS = new HashMap<String, BaseSession>();

	private static final RedisSessionCache SESSION_CACHE = new RedisSessionCache();
	/**
	 * 16 hours, i.e. 57600 seconds.
	 */
	static final int SESSION_REDIS_TTL = (int) TimeUnit.HOURS.toSeconds(16);

	static SessionFactory sessionFactory;

	public static BaseSession validateSession(String sessionId, BaseWebServer webServer) {
		BaseSession session = null;
		synchronized (CS) {
			session = SESSIONS.get(sessionId);
		}

		if (session == null) {
			// The TTL is refreshed only on this Redis path; a session found in memory leaves its
			// Redis expiry unchanged.
			session = SESSION_CACHE.get(sessionId, true);
			if (session != null)
				synchronized (CS) {
					SESSIONS.put(sessionId, session);
				}
		}

		return session;
	}

	public static void setSessionFactory(SessionFactory sessionFactory) {
		Sessions.sessionFactory = sessionFactory;
	}

	public static void registerSession(BaseSession session) {
		String id = "";
		// Three UUIDs without dashes give a 96-character hex id.
		for (int i = 0; i < 3; i++)
			id += UUID.randomUUID().toString().replace("-", "");

		// assign the generated session ID
		session.id = id;

		synchronized (CS) {
			// register session by session ID
			SESSIONS.put(id, session);
		}

		// The Redis write happens outside the lock, so other threads are not blocked on it.
		SESSION_CACHE.put(session, SESSION_REDIS_TTL);
	}

	static void storeSession(BaseSession session) {
		if (session.id != null)
			SESSION_CACHE.put(session, SESSION_REDIS_TTL);
	}

	static void forgetSession(BaseSession session) {
		synchronized (CS) {
			SESSIONS.remove(session.id);
		}

		SESSION_CACHE.remove(session.id);
	}

	public static int getSessionCount() {
		synchronized (CS) {
			return SESSIONS.size();
		}
	}

	public static void dumpSessions(List<BaseSession> sessions) {
		synchronized (CS) {
			// Copies into the caller's list while holding the lock, so the caller can use the list
			// without holding CS.
			SESSIONS.values().forEach(s -> sessions.add(s));
		}
	}
}
