/*
 * Entry point to the dmo cache: the service of the cache strategy registered with
 * CustomStrategyRegistrar at the moment of the call.
 */
package kd.bos.dmo.plugin.util;

import kd.bos.dmo.plugin.cache.IDmoCacheService;
import kd.bos.dmo.plugin.strategy.CustomStrategyRegistrar;
import kd.bos.dmo.plugin.strategy.ICacheFactoryStrategy;

public class DmoCacheUtil {

    private DmoCacheUtil() {
    }

    public static IDmoCacheService getDmoCacheImpl() {
        ICacheFactoryStrategy strategy = CustomStrategyRegistrar.getCacheFactoryStrategy();
        if (strategy == null) {
            throw new IllegalStateException("no dmo cache strategy registered");
        }
        return strategy.getCacheService();
    }
}
