/*
 * Stands in for the host platform's lock handle, cut down to taking and releasing the lock.
 */
package com.kingdee.bos.qing.common.lock;

public interface ILock {

    void lock();

    void unlock();
}
