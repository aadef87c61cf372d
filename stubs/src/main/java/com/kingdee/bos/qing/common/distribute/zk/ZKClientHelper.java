/*
 * Stands in for the host platform's ZooKeeper client helper: one Curator client per address,
 * created and started on the first request, retrying with exponential backoff. This stand-in
 * connects without credentials, so the password decoder is only kept for the host's
 * authenticated setups.
 */
package com.kingdee.bos.qing.common.distribute.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public final class ZKClientHelper {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    private static volatile ZKPwdDecoder pwdDecoder;

    private ZKClientHelper() {
    }

    public static void setPwdDecoder(ZKPwdDecoder decoder) {
        pwdDecoder = decoder;
    }

    public static CuratorFramework getCuratorFramework(String zkAddress) {
        return CLIENTS.computeIfAbsent(zkAddress, address -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }
}
