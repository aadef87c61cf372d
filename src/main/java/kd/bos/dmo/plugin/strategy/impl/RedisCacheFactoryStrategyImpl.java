/*
 * Cache strategy backed by the host's distributed cache, so every node sees the same entries.
 * All instances hand out the one RedisCacheServiceImpl.
 */
package kd.bos.dmo.plugin.strategy.impl;

import kd.bos.dmo.plugin.cache.IDmoCacheService;
import kd.bos.dmo.plugin.cache.impl.RedisCacheServiceImpl;
import kd.bos.dmo.plugin.strategy.ICacheFactoryStrategy;

/**
 * redis缓存策略
 */
public class RedisCacheFactoryStrategyImpl implements ICacheFactoryStrategy {

    private static final IDmoCacheService CACHE_SERVICE = new RedisCacheServiceImpl();

    @Override
    public IDmoCacheService getCacheService() {
        return CACHE_SERVICE;
    }
}
