/*
 * Stands in for the host platform's ZooKeeper environment: where the lock nodes live.
 */
package com.kingdee.bos.qing.common.distribute.zk;

public interface ZKEnviroment {

    String getMutexLockPath();

    String getLockSeperatorNode();
}
