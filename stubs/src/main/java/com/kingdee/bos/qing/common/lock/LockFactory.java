/*
 * Stands in for the host platform's lock factory: the host sets one implementation at start, and
 * code takes named locks from it. No implementation is set until setImpl is called.
 */
package com.kingdee.bos.qing.common.lock;

public abstract class LockFactory {

    private static volatile LockFactory impl;

    public static void setImpl(LockFactory lockFactory) {
        impl = lockFactory;
    }

    public static LockFactory getImpl() {
        return impl;
    }

    /** The lock for this name; the same name means the same lock. */
    public abstract ILock getLock(String name);
}
