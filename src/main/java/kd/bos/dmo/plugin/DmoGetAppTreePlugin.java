/*
 * Builds a cloud-and-app tree as serializable TreeNodeSimple nodes, in one of two forms chosen by
 * the showFullApp parameter. By default it copies the runtime subsystem tree. It then walks each
 * top-level cloud node, loads that cloud's app metadata, and copies each app's database route key
 * and number onto the app node with the same id. With showFullApp it instead builds a synthetic
 * root and fills it from all business clouds and their design-time app JSON. In both paths, any
 * exception reaching doCustomService's catch becomes a failed result with the RUN_ERROR code.
 */
package kd.bos.dmo.plugin;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.qing.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dmo.plugin.exception.DmoSyncDBCenterErrorCode;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.StringUtils;

public class DmoGetAppTreePlugin extends AbstractDmoDBCenterPlugin {
	private static Log logger = LogFactory.getLog(DmoGetAppTreePlugin.class);
	/**
	 * Design-time app type value that makes an app node start collapsed in getAppsByCloudId; any
	 * other type, or none, makes it expanded.
	 */
	public static final String ORIGINAL = "0";

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// Check the source app, to determine if it is OK to continue
		ApiResult preCheck = super.preCheck(params);
		// A non-null pre-check result means the request is rejected, so it is returned unchanged
		// before any tree is read.
		if (preCheck != null) {
			return preCheck;
		}
		ApiResult apiResult = new ApiResult();
		try {
            TreeNode node = null;
			// A missing value becomes the text "null" and parses to false, so only a
			// case-insensitive "true" selects the full tree.
			boolean showFullApp = Boolean.parseBoolean(String.valueOf(params.get("showFullApp")));
			if (showFullApp) {
				// 全集数据
				return getFullAppTree();
			} else {
				// 默认：运行态的云和应用树
                node = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null, null, null, "app");
			}
			// The runtime tree is copied recursively here, so route keys and numbers set below
			// land on the copies and never on the TreeNode.
			TreeNodeSimple nodeSimple = new TreeNodeSimple(node);
			// 填充app所属的数据中心路由key
			List<TreeNodeSimple> cloudNodes = nodeSimple.getChildren();
			// Top-level children are treated as clouds and their children as apps; deeper nodes
			// get no route key or number.
			for (TreeNodeSimple cloudNode : cloudNodes) {
			    if(StringUtils.isEmpty(cloudNode.getId())){
			        // id为空的节点，不进行处理
			        continue;
                }
			    List<AppMetadata> appMetadataList = null;
			    // A KDException while loading one cloud's metadata is logged as a warning and
			    // skips only that cloud, leaving its apps without route key or number; any other
			    // exception reaches the outer catch.
			    try {
			        appMetadataList = BizAppServiceHelp.getAllAppMetadatasByCloudID(cloudNode.getId());
                }
                catch (KDException e){
			        logger.warn(e.getMessage());
			        continue;
                }
				List<TreeNodeSimple> appNodes = cloudNode.getChildren();
				for (AppMetadata appMetadata : appMetadataList) {
					if(appMetadata == null){
						continue;
					}
					// Apps are matched by id with a nested scan, so an app node with no matching
					// metadata keeps a null route key and number.
					for (TreeNodeSimple appNode : appNodes) {
						if (appNode.getId().equals(appMetadata.getId())) {
							appNode.setRouteKey(appMetadata.getAppElement().getDbRoute());
							appNode.setNumber(appMetadata.getNumber());
						}
					}
				}
			}
			apiResult.setData(nodeSimple);
			apiResult.setMessage("success");
			apiResult.setSuccess(true);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			apiResult.setMessage(e.getMessage());
			apiResult.setSuccess(false);
			apiResult.setErrorCode(DmoSyncDBCenterErrorCode.RUN_ERROR.getCodeStr());
		}
		return apiResult;
	}

	/**
	 * Tree node returned as API data. Besides the fields copied from TreeNode it holds routeKey,
	 * set only on the default path, number, set on both paths, and isv, deployStatus and
	 * description, set only on the full-tree path.
	 */
	static class TreeNodeSimple implements Serializable {
		private static final long serialVersionUID = 6072230560844508349L;
		private String id = "";
		private String text = "";
		private String parentId = "";
		/**
		 * Holds the TreeNode's data object as given, or "root" for the synthetic root of the full
		 * tree.
		 */
		private Object type;
		private String routeKey;
		private String number;
		/**
		 * Stays null until a TreeNode with a child list is copied, setChildren is called, or
		 * addChild first runs.
		 */
		protected List<TreeNodeSimple> children;
		private boolean isExpand = false;
		private String isv;
		private String deployStatus;
		private String description;

		public TreeNodeSimple() {

		}

		/**
		 * Copies recursively to the full depth of the source tree; routeKey, number and the
		 * design-time fields are not copied and start null.
		 */
		public TreeNodeSimple(TreeNode node) {
			this.id = node.getId();
			this.text = node.getText();
			this.parentId = node.getParentid();
			this.type = node.getData();
			this.isExpand = node.isExpend();
			List<TreeNode> children = node.getChildren();
			if (children != null) {
				this.children = new ArrayList<>(children.size());
				for (TreeNode child : children) {
					this.children.add(new TreeNodeSimple(child));
				}
			}
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getParentId() {
			return parentId;
		}

		public void setParentId(String parentId) {
			this.parentId = parentId;
		}

		public Object getType() {
			return type;
		}

		public void setType(Object type) {
			this.type = type;
		}

		public String getRouteKey(){
			return this.routeKey;
		}

		public void setRouteKey(String routeKey){
			this.routeKey = routeKey;
		}

		public String getNumber(){
			return this.number;
		}

		public void setNumber(String number){
			this.number = number;
		}

		public List<TreeNodeSimple> getChildren() {
			return children;
		}

		public void setChildren(List<TreeNodeSimple> children) {
			this.children = children;
		}

		/**
		 * Creates the list on first use, so a node built with the no-arg constructor can take
		 * children.
		 */
		public void addChild(TreeNodeSimple child) {
			if (this.children == null) {
				this.children = new ArrayList<>();
			}
			children.add(child);
		}

		public boolean isExpand() {
			return isExpand;
		}

		public void setExpand(boolean expand) {
			isExpand = expand;
		}

		public String getIsv() {
			return isv;
		}

		public void setIsv(String isv) {
			this.isv = isv;
		}

		public String getDeployStatus() {
			return deployStatus;
		}

		public void setDeployStatus(String deployStatus) {
			this.deployStatus = deployStatus;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}


	/*
	 * get the full tree of all clouds and their apps
	 */
	private ApiResult getFullAppTree() {
		ApiResult apiResult = new ApiResult();
		apiResult.setSuccess(true);
		apiResult.setMessage("success");
		apiResult.setData(getFullCloud());
		return apiResult;
	}

	private TreeNodeSimple getFullCloud() {
		long startTime = System.currentTimeMillis();
		DynamicObjectCollection allBizClouds = BizCloudServiceHelp.getAllBizClouds();
		// The root goes through the copy constructor so the full tree has the same shape as the
		// runtime one: id and text "rootNode", empty parent id, and type "root".
		TreeNode rootNode = new TreeNode();
		rootNode.setId("rootNode");
		rootNode.setText("rootNode");
		rootNode.setParentid("");
		rootNode.setData("root");
		TreeNodeSimple nodeSimple = new TreeNodeSimple(rootNode);
		// Each cloud row becomes a node with its name, number and id; the parent id is never set,
		// so it stays "".
		for (DynamicObject bizCloud : allBizClouds) {
			// 生成sub-cloud-node
			TreeNodeSimple subCloud = new TreeNodeSimple();
			subCloud.setText(bizCloud.getString("name"));
			subCloud.setNumber(bizCloud.getString("number"));
			subCloud.setId(bizCloud.getString("id"));
			List<TreeNodeSimple> appsByCloudId = getAppsByCloudId(subCloud.getId());
			// getAppsByCloudId always returns a list, empty when a cloud has no apps, so every
			// cloud node ends with a non-null children list.
			if (appsByCloudId != null) {
				subCloud.setChildren(appsByCloudId);
			}
			nodeSimple.addChild(subCloud);
		}
		long endTime = System.currentTimeMillis();
		LogUtil.info("getAppTree" + " cost: " + (endTime - startTime));
		return nodeSimple;
	}

	private List<TreeNodeSimple> getAppsByCloudId(String cloudId) {
		List<TreeNodeSimple> apps = new ArrayList<>(10);
		List<String> appsDesigntimeInfo = BizAppServiceHelp.getAppsDesigntimeInfo(cloudId);
		for (String appInfo : appsDesigntimeInfo) {
			// Each design-time entry must parse to a JSON object; a string that fails to parse or
			// cast aborts the whole tree through doCustomService's catch.
			JSONObject appObjectInfo = (JSONObject)JSONObject.parse(appInfo);
			TreeNodeSimple app = new TreeNodeSimple();
			app.setParentId(cloudId);
			app.setId(this.getProperty(appObjectInfo,"id"));
			app.setText(this.getProperty(appObjectInfo,"name"));
			app.setNumber(this.getProperty(appObjectInfo,"number"));
			app.setDescription(this.getProperty(appObjectInfo,"description"));
			app.setIsv(getProperty(appObjectInfo,"isv"));
			// A type of "0" gives isExpand false. A type of "1", or no type key at all
			// (getProperty returns null, and "0".equals(null) is false), gives true.
			app.setExpand(!ORIGINAL.equals(getProperty(appObjectInfo,"type")));
			app.setDeployStatus(getProperty(appObjectInfo,"deploystatus"));
			apps.add(app);
		}
		return apps;
	}

	/**
	 * Returns null for an absent key, so the matching node field is left null rather than set to
	 * an empty string.
	 */
	private String getProperty(JSONObject appObject,String propertyName){
		if(appObject.containsKey(propertyName)){
			return appObject.getString(propertyName);
		}
		return null;
	}
}
