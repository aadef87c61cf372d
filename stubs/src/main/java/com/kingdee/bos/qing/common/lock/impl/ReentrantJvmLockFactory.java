/*
 * Stands in for the host platform's in-process lock factory: one ReentrantLock per name.
 */
package com.kingdee.bos.qing.common.lock.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import com.kingdee.bos.qing.common.lock.ILock;
import com.kingdee.bos.qing.common.lock.LockFactory;

public class ReentrantJvmLockFactory extends LockFactory {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    @Override
    public ILock getLock(String name) {
        ReentrantLock lock = locks.computeIfAbsent(name, key -> new ReentrantLock());
        return new ILock() {
            @Override
            public void lock() {
                lock.lock();
            }

            @Override
            public void unlock() {
                lock.unlock();
            }
        };
    }
}
