/*
 * Opens one Jedis connection from RedisConfig's host, port and optional password, returning null
 * when either address value is unset.
 */
package eu.prideno.redis;

import eu.prideno.common.logging.Log;

import redis.clients.jedis.Jedis;

/**
 * Utility to handle redis
 */
public class RedisHelper {

    /**
     * Get redis instance
     * 
     * @return Jedis reference
     */
    public static Jedis getRedis() {        
        RedisConfig config = RedisConfig.get();
        String host = config.getHost();
        if (host == null) {
            return null;
        }
        int port = config.getPort();
        // A port of zero counts as unset, since that is the int field's default.
        if (port == 0) {
            return null;
        }
        try {
            Jedis jedis = new Jedis(host, port);
            String psk = config.getPsk();
            if (psk != null) {
                jedis.auth(psk);
            }
            return jedis;
        } catch (Exception ex) {
            // Logs, then rethrows so callers still see the failure.
            Log.warning(ex);
            throw ex;
        }
    }
    
}
