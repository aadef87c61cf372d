/*
 * Hands out distributed locks on ZooKeeper. Each lock is an InterProcessMutex at
 * <mutex lock path>/<separator node>/<name>, with the paths and the client from an
 * ErpCloudZKProvider built on the caller's RequestContext, so lock names are kept apart per
 * account. Nothing connects to ZooKeeper until a lock is taken.
 */
package kd.bos.dmo.plugin.lock;

import com.kingdee.bos.qing.common.distribute.zk.ZKEnviroment;
import com.kingdee.bos.qing.common.lock.ILock;
import com.kingdee.bos.qing.common.lock.LockFactory;

import kd.bos.context.RequestContext;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;

public class ZKLockFactory extends LockFactory {

    @Override
    public ILock getLock(String name) {
        return new ZKLock(new ErpCloudZKProvider(RequestContext.get()), name);
    }

    private static class ZKLock implements ILock {
        private final ErpCloudZKProvider provider;
        private final String lockPath;
        private InterProcessMutex mutex;

        ZKLock(ErpCloudZKProvider provider, String name) {
            ZKEnviroment enviroment = provider.getEnviroment();
            this.provider = provider;
            this.lockPath = enviroment.getMutexLockPath() + "/" + enviroment.getLockSeperatorNode() + "/" + name;
        }

        /**
         * Blocks until the lock is held; the mutex is reentrant for the same thread.
         */
        @Override
        public void lock() {
            try {
                mutex().acquire();
            } catch (Exception e) {
                throw new IllegalStateException("acquire zk lock failed: " + lockPath, e);
            }
        }

        @Override
        public void unlock() {
            try {
                mutex().release();
            } catch (Exception e) {
                throw new IllegalStateException("release zk lock failed: " + lockPath, e);
            }
        }

        /**
         * Created, and the client connected, on first use.
         */
        private synchronized InterProcessMutex mutex() {
            if (mutex == null) {
                mutex = new InterProcessMutex(provider.getClient(), lockPath);
            }
            return mutex;
        }
    }
}
