/*
 * Cache strategy that keeps the cache in this JVM only, for a single node. Loading the class
 * starts the JVMCacheServiceImpl cleaner, so it starts once however many instances are made. All
 * instances hand out the one JVMCacheServiceImpl.
 */
package kd.bos.dmo.plugin.strategy.impl;

import kd.bos.dmo.plugin.cache.IDmoCacheService;
import kd.bos.dmo.plugin.cache.impl.JVMCacheServiceImpl;
import kd.bos.dmo.plugin.strategy.ICacheFactoryStrategy;

/**
 * JVM内存缓存策略
 */
public class JVMCacheFactoryStrategyImpl implements ICacheFactoryStrategy {

    private static final IDmoCacheService CACHE_SERVICE = new JVMCacheServiceImpl();

    static {
        // 启动定时清理任务，仅执行一次
        JVMCacheServiceImpl.start();
    }

    @Override
    public IDmoCacheService getCacheService() {
        return CACHE_SERVICE;
    }
}
