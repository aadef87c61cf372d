/*
 * Holds the cache strategy in use. Each register call replaces the previous strategy, so the last
 * one registered wins; getCacheFactoryStrategy is null until something registers.
 */
package kd.bos.dmo.plugin.strategy;

/**
 * 自定义策略注册器
 */
public class CustomStrategyRegistrar {

    private static volatile ICacheFactoryStrategy cacheFactoryStrategy;

    private CustomStrategyRegistrar() {
    }

    public static void register(ICacheFactoryStrategy strategy) {
        cacheFactoryStrategy = strategy;
    }

    public static ICacheFactoryStrategy getCacheFactoryStrategy() {
        return cacheFactoryStrategy;
    }
}
