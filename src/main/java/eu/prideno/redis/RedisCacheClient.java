package eu.prideno.redis;

import com.google.gson.Gson;

import java.util.List;
import java.util.function.Supplier;

import redis.clients.jedis.Jedis;

/**
 * A Redis client implementation of a caching client.
 * This class is meant to be derived from in order to
 * perform Redis operations.
 */
public abstract class RedisCacheClient {

    /**
     * Static Google Gson instance to perform serializations
     * with.
     */
    protected static final Gson GSON = new Gson();

    /**
     * Redis connection
     */
    protected final Jedis jedis;

    /**
     * Redis configuration
     */
    protected final RedisConfig redisConfig;

    /**
     * Default constructor
     */
    public RedisCacheClient() {
        // RedisHelper returns null when the config has no host or has port 0, so jedis can be null
        // here and every Redis call on this client then throws NullPointerException.
        this.jedis = RedisHelper.getRedis();
        this.redisConfig = RedisConfig.get();
    }

    /**
     * Gets the service key.
     */
    protected abstract String getServiceKey();

    /**
     * Store an entity in Redis with a TTL for
     * expiry.
     *
     * @param id Entity ID
     * @param entity Entity reference
     * @param ttlSeconds Seconds until the entity expires
     */
    public void storeEntity(Object id, Object entity, int ttlSeconds) {
        // The key uses the runtime class of entity, while getEntity uses the requested class. A
        // stored subclass instance is therefore not found under its parent class. Two classes with
        // the same simple name in different packages share keys.
        String key = getEntityKey(entity.getClass().getSimpleName(), id);
        String entityString = GSON.toJson(entity);
        // SETEX writes the value and its expiry in one command, so an entry never exists without a
        // TTL.
        jedis.setex(key, ttlSeconds, entityString);
    }

    /**
     * Get or store the entity with user-defined fallback
     * @param <T> User entitiy type
     * @param id Entity id
     * @param entityClass Entity class, the class of what onCreate supplies
     * @param ttlSeconds Seconds until the entity expires if stored
     * @param onCreate Supplier to call when the value has not been cached yet
     * @return Entity of specified type
     */
    public <T> T getOrStoreEntity(Object id, Class<T> entityClass, int ttlSeconds, Supplier<T> onCreate) {
        // Check and store are separate commands. Concurrent callers can each run onCreate, and the
        // last write wins.
        T entity = getEntity(id, entityClass);
        if (entity != null) {
            return entity;
        } else {
            // onCreate must not return null, because storeEntity calls entity.getClass().
            entity = onCreate.get();
            storeEntity(id, entity, ttlSeconds);
            return entity;
        }
    }

    /**
     * Get an entity from redis
     * @param <T> Entity type
     * @param id Entity id
     * @param entityClass Entity class
     * @return Entity of specified type or null if does not exist
     */
    public <T> T getEntity(Object id, Class<T> entityClass) {
        return getEntity(id, entityClass, -1);
    }

    /**
     * Get an entity from redis
     * @param <T> Entity mapped class
     * @param id Entity id
     * @param entityClass Entity class
     * @param resetTtlSeconds Reset the TTL to this value. If less than zero, then don't change
     * @return Entity of specified type
     */
    public <T> T getEntity(Object id, Class<T> entityClass, int resetTtlSeconds) {
        String key = getEntityKey(entityClass.getSimpleName(), id);
        String entityString = jedis.get(key);
        if (entityString == null) {
            return null;
        }
        // A reset of 0 makes Redis delete the key at once, yet the value already read is still
        // returned.
        if (resetTtlSeconds >= 0) {
            jedis.expire(key, resetTtlSeconds);
        }
        return GSON.fromJson(entityString, entityClass);
    }

    /**
     * Get Redis' server timestamp. Useful when checking
     * validity of entity durations.
     *
     * @return Unix timestamp in milliseconds
     * @throws NumberFormatException
     */
    public long getServerTime() throws NumberFormatException {
        // TIME replies with seconds and microseconds. For example, "1000" and "250000" give
        // 1000*1000 + 250000/1000 = 1000250 ms.
        List<String> time = jedis.time();
        return (Long.parseLong(time.get(0)) * 1000) + (Long.parseLong(time.get(1)) / 1000);
    }

    /**
     * Merge Redis keys in order to generate one
     * fully-qualified key.
     *
     * @param elements Elements to merge into a key
     * @return Fully-qualified key
     */
    protected String key(String... elements) {
        // For example, ("app", "svc", "entity", "User", "42") gives "app.svc.entity.User.42". A
        // dot inside an element is not escaped, so different inputs can yield the same key.
        return String.join(".", elements);
    }

    /**
     * Get Redis entity key
     *
     * @param entityType  Entity type (e.g. User, Product)
     * @param id Entity id
     * @return Fully-qualified key
     */
    protected String getEntityKey(String entityType, Object id) {
        // The fixed "entity" segment keeps these keys apart from getNormKey keys unless an
        // objectType is itself "entity".
        return key(
                redisConfig.getSystemPrefix(),
                getServiceKey(),
                "entity",
                entityType,
                id.toString()
        );
    }

    /**
     * Get Redis set key
     *
     * @param objectType  Set type (e.g. MemberClasses, Products)
     * @param id Entity id
     * @return Fully-qualified key
     */
    protected String getNormKey(String objectType, Object id) {
        return key(
                redisConfig.getSystemPrefix(),
                getServiceKey(),
                objectType,
                id.toString()
        );
    }

}
