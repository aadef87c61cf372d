/*
 * Stands in for the host platform's ZooKeeper provider: a client and its environment.
 */
package com.kingdee.bos.qing.common.distribute.zk;

import org.apache.curator.framework.CuratorFramework;

public interface ZKProvider {

    CuratorFramework getClient();

    ZKEnviroment getEnviroment();
}
