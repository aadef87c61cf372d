/*
 * Stands in for the host platform's distributed cache without sessions: Redis through Jedis. Each
 * key is stored as "<region>:<key>". Lists are Redis lists; a timeout of 0 or less means no expiry.
 */
package kd.bos.cache;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.params.SetParams;

public class DistributeSessionlessCache {

    /** Stands for a list element while it is being removed by index. */
    private static final String REMOVED_MARK = "__removed__" + UUID.randomUUID();

    private final JedisPool pool;
    private final String prefix;

    DistributeSessionlessCache(JedisPool pool, String region) {
        this.pool = pool;
        this.prefix = region + ":";
    }

    /** Appends the values and returns the new list length. */
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        try (Jedis jedis = pool.getResource()) {
            long length = jedis.rpush(prefix + key, values);
            if (timeout > 0) {
                jedis.pexpire(prefix + key, timeUnit.toMillis(timeout));
            }
            return (int) length;
        }
    }

    public String getListObject(String key, int index) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.lindex(prefix + key, index);
        }
    }

    public String[] getList(String key) {
        try (Jedis jedis = pool.getResource()) {
            List<String> values = jedis.lrange(prefix + key, 0, -1);
            return values.toArray(new String[0]);
        }
    }

    /** Redis removes list elements by value only, so the element is marked, then the mark removed. */
    public void removeListObject(String key, int index) {
        try (Jedis jedis = pool.getResource()) {
            Transaction transaction = jedis.multi();
            transaction.lset(prefix + key, index, REMOVED_MARK);
            transaction.lrem(prefix + key, 1, REMOVED_MARK);
            transaction.exec();
        }
    }

    public int getListLength(String key) {
        try (Jedis jedis = pool.getResource()) {
            return (int) jedis.llen(prefix + key);
        }
    }

    public void expireAfter(String key, int timeout, TimeUnit timeUnit) {
        try (Jedis jedis = pool.getResource()) {
            jedis.pexpire(prefix + key, timeUnit.toMillis(timeout));
        }
    }

    public void put(String key, String value, int timeout, TimeUnit timeUnit) {
        try (Jedis jedis = pool.getResource()) {
            if (timeout > 0) {
                jedis.set(prefix + key, value, SetParams.setParams().px(timeUnit.toMillis(timeout)));
            } else {
                jedis.set(prefix + key, value);
            }
        }
    }

    public Object get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(prefix + key);
        }
    }

    public void remove(String key) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(prefix + key);
        }
    }

    /** Deletes one field of a hash; nothing happens when the key or field is missing. */
    public void remove(String key, String field) {
        try (Jedis jedis = pool.getResource()) {
            jedis.hdel(prefix + key, field);
        }
    }
}
