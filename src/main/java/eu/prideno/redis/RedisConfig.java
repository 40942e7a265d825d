package eu.prideno.redis;

import eu.prideno.config.ConfigFile;
import eu.prideno.config.JsonConfigRepository;

import redis.clients.jedis.HostAndPort;

/**
 * Fields have no setters, so values only come from the configuration that get() loads under the
 * "redis" name.
 */
@ConfigFile("redis")
public class RedisConfig {

    /**
     * Instance configurations
     */
    private HostAndPort[] instances;

    /**
     * Hostname
     */
    private String host;

    /**
     * Port
     */
    private int port;

    /**
     * Redis password
     */
    private String psk;

    /**
     * Redis mode
     */
    private RedisMode mode;

    /**
     * System prefix
     */
    private String systemPrefix;

    /**
     * Get redis cluster instances
     *
     * @return Array of host:ports
     */
    public HostAndPort[] getInstances() {
        return instances;
    }

    /**
     * Get the Redis pre-shared key
     *
     * @return PSK
     */
    public String getPsk() {
        return psk;
    }

    /**
     * Get redis cluster mode
     *
     * @return Redis mode
     */
    public RedisMode getMode() {
        return mode;
    }

    /**
     * Get hostname
     * @return Redis hostname
     */
    public String getHost() {
        return host;
    }

    /**
     * Get port
     * @return Redis port
     */
    public int getPort() {
        // A port of 0 is read as unset, and RedisHelper.getRedis then returns null.
        return port;
    }

    /**
     * Get system prefix
     * @return System prefix
     */
    public String getSystemPrefix() {
        // This is the first segment of every key built by RedisCacheClient. Changing it makes
        // existing cached entries unreachable.
        return systemPrefix;
    }

    /**
     * Get redis config reference
     *
     * @return Redis config
     */
    public static RedisConfig get() {
        return JsonConfigRepository.get(RedisConfig.class);
    }

    public enum RedisMode {
        STAND_ALONE,
        CLUSTER
    }

}
