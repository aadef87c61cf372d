/*
 * Stands in for the host platform's ZooKeeper factory. Nodes go under the root of the address;
 * a chroot in the address ("host:port/app") is already applied by the client, so the root path
 * inside it is "/".
 */
package kd.bos.zk;

public final class ZKFactory {

    private ZKFactory() {
    }

    public static String getZkRootPath(String zkAddress) {
        return "/";
    }
}
