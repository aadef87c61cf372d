/*
 * Stands in for the host platform's hook that decodes a stored ZooKeeper password.
 */
package com.kingdee.bos.qing.common.distribute.zk;

public interface ZKPwdDecoder {

    String decodePwd(String encodedPwd);
}
