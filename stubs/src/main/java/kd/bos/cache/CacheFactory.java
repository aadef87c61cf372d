/*
 * Stands in for the host platform's cache factory. The distributed caches are regions of one Redis
 * server (settings dmo.redis.host, default 127.0.0.1, and dmo.redis.port, default 6379) reached
 * through a Jedis pool that connects on first use.
 */
package kd.bos.cache;

import redis.clients.jedis.JedisPool;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private JedisPool pool;

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        if (pool == null) {
            pool = new JedisPool(System.getProperty("dmo.redis.host", "127.0.0.1"),
                Integer.getInteger("dmo.redis.port", 6379));
        }
        return new DistributeSessionlessCache(pool, region);
    }
}
