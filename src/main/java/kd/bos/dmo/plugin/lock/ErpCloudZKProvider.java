/*
 * Supplies ZooKeeper access for distributed mutex locks. getClient returns a Curator client for
 * the ZkStore address, with encoded passwords decoded through Encrypters. getEnviroment tells the
 * lock code which path lock nodes live under and how they are split by account.
 */
package kd.bos.dmo.plugin.lock;

import com.kingdee.bos.qing.common.distribute.zk.ZKClientHelper;
import com.kingdee.bos.qing.common.distribute.zk.ZKEnviroment;
import com.kingdee.bos.qing.common.distribute.zk.ZKProvider;
import com.kingdee.bos.qing.common.distribute.zk.ZKPwdDecoder;
import com.kingdee.bos.qing.util.SystemPropertyUtil;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.mutex.lock.ZkStore;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ErpCloudZKProvider implements ZKProvider{
	private static final String APP_NAME = "dmo";
	/**
	 * Resolved once, at class load, from the ZkStore root path.
	 */
	private static final String MUTEX_ROOT = ZKFactory.getZkRootPath(ZkStore.ZK_ADDRESS)+"MUTEX";
	private RequestContext requestContext = null;
	
	public ErpCloudZKProvider(RequestContext requestContext){
		this.requestContext = requestContext;
	}
	
	public CuratorFramework getClient() {
		// Registered on every call, before the client is requested from ZKClientHelper.
		ZKClientHelper.setPwdDecoder(new ZKPwdDecoder() {
			
			@Override
			public String decodePwd(String encodedPwd) {
				return Encrypters.decode(encodedPwd);
			}
		});
		
		return ZKClientHelper.getCuratorFramework(ZkStore.ZK_ADDRESS);
	}

	public ZKEnviroment getEnviroment() {
		return new ZKEnviroment() {

			public String getMutexLockPath() {

				// With no clusterName property set, this gives MUTEX_ROOT +
				// "/LOCKS/qingCluster/dmo".
				return MUTEX_ROOT + "/LOCKS/" + SystemPropertyUtil.getString("clusterName", "qingCluster") + "/" + APP_NAME;
			}

			public String getLockSeperatorNode() {
				// Lock nodes are grouped per account id, and without a request context they all
				// share "QingGlobal".
				if (null != requestContext) {
					return requestContext.getAccountId();
				} else {
					return "QingGlobal";
				}
			}
		};
	}
	
}
