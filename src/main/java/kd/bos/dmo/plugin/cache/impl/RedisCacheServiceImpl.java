/*
 * Adapts the dmo cache operations to the shared distributed sessionless cache named "qing". Every
 * node using that cache therefore sees the same lists and values. Each method forwards to the
 * matching cache call.
 */
package kd.bos.dmo.plugin.cache.impl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dmo.plugin.cache.AbstractDmoCacheService;

/**
 * 基于redis的dmo缓存服务
 *
 */
public class RedisCacheServiceImpl extends AbstractDmoCacheService {
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("qing");

    @Override
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        return cache.addList(key, values, timeout, timeUnit);
    }

    @Override
    public String getListObject(String key, int index) {
        return cache.getListObject(key, index);
    }

    @Override
    public List<String> getList(String key) {
        // Arrays.asList wraps the returned array as a fixed-size list, so callers cannot add to it
        // or remove from it.
        return Arrays.asList(cache.getList(key));
    }

    @Override
    public void removeListObject(String key, int index) {
        cache.removeListObject(key, index);
        cache.remove("", "");
    }

    @Override
    public int getListLength(String key) {
        return cache.getListLength(key);
    }

    @Override
    public void removeList(String key) {
        cache.remove(key);
    }

    @Override
    public void expireAfter(String key, int timeout, TimeUnit timeUnit) {
        cache.expireAfter(key, timeout, timeUnit);
    }

    @Override
    public void set(String key, String value, int timeout, TimeUnit timeUnit) {
        // A null value deletes the key instead of storing null.
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value, timeout, timeUnit);
        }
    }

    @Override
    public String getValue(String key) {
        // The cast expects the key to hold a string, as set stores.
        return (String) cache.get(key);
    }

}
