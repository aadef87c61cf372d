/*
 * Does the one-time startup wiring for dmo, choosing the cache strategy and the lock factory from
 * system properties. initializeOnStart uses double-checked locking on the class monitor, so
 * concurrent callers run the setup at most once. isInitializationFinished reports whether that
 * setup completed.
 */
package kd.bos.dmo.plugin;

import com.kingdee.bos.qing.common.lock.LockFactory;
import com.kingdee.bos.qing.common.lock.impl.ReentrantJvmLockFactory;

import kd.bos.dmo.plugin.lock.ZKLockFactory;
import kd.bos.dmo.plugin.strategy.CustomStrategyRegistrar;
import kd.bos.dmo.plugin.strategy.impl.JVMCacheFactoryStrategyImpl;
import kd.bos.dmo.plugin.strategy.impl.RedisCacheFactoryStrategyImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DmoInitializeHelper {

    /**
     * Volatile so that the unsynchronized checks in initializeOnStart and isInitializationFinished
     * see the write made inside the lock.
     */
    private static volatile boolean isStarted = false;

    private static Log logger = LogFactory.getLog(DmoInitializeHelper.class);

    public static boolean isInitializationFinished(){
        return isStarted;
    }

    /**
     * 在dmo启动时加载
     */
    public static void initializeOnStart() {
        // 判断是否已经初始化，如果已经初始化则直接返回
        if(isStarted){
            return;
        }

        synchronized (DmoInitializeHelper.class) {
            try {
                if(isStarted) {
                    return;
                }

                // 根据配置选择jvm或redis缓存
                if ("jvm".equalsIgnoreCase(System.getProperty("dmo.cache.strategy"))) {
                    // Only the value "jvm" in any case selects the in-memory choice; an unset or
                    // different property falls back to Redis, and the lock choice below follows
                    // the same rule.
                    CustomStrategyRegistrar.register(new JVMCacheFactoryStrategyImpl());
                } else {
                    CustomStrategyRegistrar.register(new RedisCacheFactoryStrategyImpl());
                }

                // 根据配置选择jvm锁或zk锁
                if ("jvm".equalsIgnoreCase(System.getProperty("dmo.lock.factory"))) {
                    LockFactory.setImpl(new ReentrantJvmLockFactory());
                } else {
                    LockFactory.setImpl(new ZKLockFactory());
                }

                isStarted = true;
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                // On failure the flag stays false, so a later call retries the whole setup even if
                // the cache strategy was registered before the error.
                isStarted = false;
            }

            logger.info("isStarted is {}", isStarted);
        }
    }


}
