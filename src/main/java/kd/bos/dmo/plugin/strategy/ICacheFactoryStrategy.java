/*
 * A choice of where dmo keeps its cache. CustomStrategyRegistrar holds the registered choice and
 * DmoCacheUtil asks it for the cache service.
 */
package kd.bos.dmo.plugin.strategy;

import kd.bos.dmo.plugin.cache.IDmoCacheService;

/**
 * 缓存策略
 */
public interface ICacheFactoryStrategy {

    IDmoCacheService getCacheService();
}
