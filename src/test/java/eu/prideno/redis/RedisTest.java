/*
 * Needs the Redis named by config/redis.config. The first test registers a Visitor session,
 * removes it from the in-memory SESSIONS map by reflection, and checks that
 * Sessions.validateSession rebuilds it from Redis with its type, fields and a permission granted
 * after registration. It also checks that the rebuilt object serves later requests and that forget
 * removes it. The second test stores and reads entities through a RedisCacheClient subclass,
 * checking the key layout, the TTL, getOrStoreEntity and the server clock.
 */
package eu.prideno.redis;

import eu.prideno.wwwsrv.sessions.BaseSession;
import eu.prideno.wwwsrv.sessions.Sessions;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

// config/redis.config in the tests' working directory points at the Redis on 127.0.0.1:6379
class RedisTest {

	static class Entity {
		String name;
		int count;
	}

	/**
	 * The service key "test" appears in the stored key "prideno-test.test.entity.Entity.<id>".
	 */
	static class EntityCache extends RedisCacheClient {
		@Override
		protected String getServiceKey() {
			return "test";
		}
	}

	@Test
	void sessionRegisteredByOneServerIsFoundInRedis() throws Exception {
		Visitor visitor = new Visitor();
		visitor.nick = "alice";
		visitor.register();
		// This permission is checked only after the in-memory copy is gone, so it must have
		// reached Redis as well.
		visitor.addPermission("edit"); // granted after registration

		// the in-memory session is gone, as on another server or after a restart
		java.lang.reflect.Field field = Sessions.class.getDeclaredField("SESSIONS");
		field.setAccessible(true);
		((Map<?, ?>) field.get(null)).remove(visitor.getId());

		BaseSession found = Sessions.validateSession(visitor.getId(), null);
		assertInstanceOf(Visitor.class, found);
		assertEquals("alice", ((Visitor) found).nick);
		assertEquals(visitor.getId(), found.getId());
		assertTrue(found.hasPermission("edit"));
		// A value put on the restored session is seen by the next lookup, so that object itself is
		// kept in memory.
		found.getSessionValues().put("k", "v"); // later requests get the restored session itself
		assertEquals("v", Sessions.validateSession(found.getId(), null).getSessionValues().get("k"));

		visitor.forget();
		assertNull(Sessions.validateSession(found.getId(), null));
	}

	static class Visitor extends BaseSession { // nested: stored under its binary class name
		String nick;
	}

	@Test
	void entitiesAreCachedWithTheirTtl() {
		EntityCache cache = new EntityCache();
		// nanoTime gives each run its own ids, so keys left by earlier runs do not interfere.
		String id = "e" + System.nanoTime();
		Entity entity = new Entity();
		entity.name = "stored";
		entity.count = 3;
		cache.storeEntity(id, entity, 60);

		Entity read = cache.getEntity(id, Entity.class);
		assertEquals("stored", read.name);
		assertEquals(3, read.count);
		try (Jedis jedis = RedisHelper.getRedis()) {
			// ttl is in seconds and should lie between 1 and the 60 given above.
			long ttl = jedis.ttl("prideno-test.test.entity.Entity." + id);
			assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
		}
		assertNull(cache.getEntity("missing" + id, Entity.class));

		Entity created = cache.getOrStoreEntity("n" + id, Entity.class, 60, () -> {
			Entity e = new Entity();
			e.name = "created";
			return e;
		});
		assertEquals("created", created.name);
		assertEquals("created", cache.getEntity("n" + id, Entity.class).name);
		// Entity::new would leave name null, so "created" shows the stored entity was returned and
		// the supplier was not used.
		assertEquals("created", cache.getOrStoreEntity("n" + id, Entity.class, 60, Entity::new).name); // found: not made again

		// Redis server time is expected within 5 s of the local clock.
		assertTrue(Math.abs(cache.getServerTime() - System.currentTimeMillis()) < 5000);
	}
}
