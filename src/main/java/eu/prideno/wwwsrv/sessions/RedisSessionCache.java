/*
 * Stores each session in Redis as one string: the concrete class name, a space, then the session
 * as GSON JSON, under a key built from the session id. get reverses this, loading the class by
 * name and optionally refreshing the key's expiry. Each method returns null or does nothing when
 * jedis is null.
 */
package eu.prideno.wwwsrv.sessions;

import eu.prideno.common.logging.Log;
import eu.prideno.redis.RedisCacheClient;

public class RedisSessionCache extends RedisCacheClient implements SessionCache {

	@Override
	protected String getServiceKey() {
		return "web";
	}

	private String getSessionKey(String sessionId) {
		return getNormKey("session", sessionId);
	}

	@Override
	public BaseSession get(String id, boolean updateTTL) {
		if (jedis == null)
			return null;

		String key = getSessionKey(id);
		String sessionString = jedis.get(key);

		if (sessionString == null || sessionString.isEmpty()) {
			return null;
		}
		if (updateTTL)
			jedis.expire(key, Sessions.SESSION_REDIS_TTL);

		// The limit of 2 keeps spaces inside the JSON in the second part; a value with no space
		// yields null.
		String[] sessionValues = sessionString.split(" ", 2);
		if (sessionValues.length != 2)
			return null;

		String sessionClassName = sessionValues[0];
		String sessionObject = sessionValues[1];

		ClassLoader classLoader = RedisSessionCache.class.getClassLoader();
		try {
			// An unknown class name returns null rather than throwing.
			Class<BaseSession> sessionClass = (Class<BaseSession>) classLoader.loadClass(sessionClassName);
			BaseSession session = GSON.fromJson(sessionObject, sessionClass);
			Log.info("Session restored from Redis key " + key);
			return session;
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	@Override
	public void put(BaseSession session, int ttlSeconds) {
		if (jedis == null)
			return;

		String sessionClassName = session.getClass().getName();
		String sessionObject = GSON.toJson(session);
		String sessionString = sessionClassName + " " + sessionObject;
		String key = getSessionKey(session.getId());

		// A TTL of zero or less stores the key with no expiry.
		if (ttlSeconds > 0)
			jedis.setex(key, ttlSeconds, sessionString);
		else
			jedis.set(key, sessionString);
		Log.info("Session stored in Redis under key " + key);
	}

	void remove(String sessionId) {
		if (jedis == null || sessionId == null)
			return;

		String key = getSessionKey(sessionId);
		jedis.del(key);
		Log.info("Session removed from Redis key " + key);
	}
}
