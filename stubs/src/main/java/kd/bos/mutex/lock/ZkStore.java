/*
 * Stands in for the host platform's ZooKeeper store settings: the address comes from the setting
 * dmo.zk.address (default 127.0.0.1:2181).
 */
package kd.bos.mutex.lock;

public final class ZkStore {

    public static final String ZK_ADDRESS = System.getProperty("dmo.zk.address", "127.0.0.1:2181");

    private ZkStore() {
    }
}
