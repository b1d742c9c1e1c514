/*
 * Lets the user pick applications from a tree grouped by cloud and hands the chosen application
 * ids back to the parent view. When the form's data is created, it reads the distinct application
 * ids of enabled term project rows and groups them by cloud. It then builds the left tree as root,
 * one node per cloud and one leaf per application. The add button rebuilds the right tree from the
 * nodes selected on the left and stores the leaf application ids as JSON in the page cache. Delete
 * removes nodes from that tree and their ids from the cache, and OK returns the cached ids. The
 * page cache is the only state shared between clicks, so OK has something to return only after add
 * has run.
 */
package kd.bos.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * 应用范围树形结构
 */
@Deprecated
public class AppChoseTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Fixed id of the root node in both trees; every cloud node uses it as its parent id.
     */
    public final static String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private final static String TREE_LEFT = "tree_all";
    private final static String TREE_RIGHT = "tree_select";
    private final static String BTN_ADD_NODE = "btn_addnode";
    private final static String BTN_DEL_NODE = "btn_delnode";
    private final static String BTN_OK = "btnok";

    /**
     * Page cache key for the JSON set of chosen application ids, written by add and delete and
     * read by OK.
     */
    private final static String SELECTED_APP_IDS = "selectedAppIds";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = this.getControl(TREE_LEFT);
        tv.addTreeNodeClickListener(this);
        this.addClickListeners(BTN_ADD_NODE, BTN_DEL_NODE, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        this.loadAllTreeData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        TreeView treeLeft = this.getView().getControl(TREE_LEFT);
        TreeView treeRight = this.getView().getControl(TREE_RIGHT);

        // Only the three buttons registered above reach this handler, so the cast to Button holds
        // for every key handled here.
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case BTN_ADD_NODE:
                // The cached id set is overwritten with only the nodes selected now, not merged
                // with an earlier add.
                List<Map<String, Object>> leftSelectedNodes = treeLeft.getTreeState().getSelectedNodes();
                this.allocateAppTree(leftSelectedNodes);
                break;
            case BTN_DEL_NODE:
                List<String> selectedNodeId = treeRight.getTreeState().getSelectedNodeId();
                // Unchecking on the left before deleting on the right keeps the two trees in step
                // for the same ids.
                treeLeft.uncheckNodes(selectedNodeId);
                treeRight.deleteNodes(selectedNodeId);
                Set<String> selected = this.getSelectedAppIds();
                // Before the first add the cache has no entry, so the set is null and nothing is
                // written back.
                if (selected != null) {
                    selected.removeAll(selectedNodeId);
                    this.getPageCache().put(SELECTED_APP_IDS, SerializationUtils.toJsonString(selected));
                }
                break;
            case BTN_OK:
                Set<String> appIds = this.getSelectedAppIds();
                // With no usable selection a tip shows for 2000 milliseconds and the view stays
                // open.
                if (StringUtils.isBlank(appIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择提示语应用范围。", "AppChoseTreePlugin_0", "bos-intlterm-formplugin"), 2000);
                    return;
                }
                this.getView().returnDataToParent(appIds);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void loadAllTreeData() {
        // 获取数据
        Map<String, List<Map<String, String>>> cloudId2AppMap = this.getCloudId2AppMaps();
        TreeView treeLeft = this.getView().getControl(TREE_LEFT);
        // The root's parent id is empty, which allocateAppTree relies on to skip the root when it
        // is among the selected nodes.
        TreeNode root = new TreeNode("", ROOT_NODE_ID, ResManager.loadKDString("全部", "AppChoseTreePlugin_1", "bos-intlterm-formplugin"));
        root.setIsOpened(true);
        Set<Map.Entry<String, List<Map<String, String>>>> entries = cloudId2AppMap.entrySet();
        for (Map.Entry<String, List<Map<String, String>>> entry : entries) {
            String cloudId = entry.getKey();
            List<Map<String, String>> value = entry.getValue();
            // 二级
            DynamicObject bizCloudById = BizCloudServiceHelp.getBizCloudByID(cloudId);
            TreeNode tn = new TreeNode(ROOT_NODE_ID, entry.getKey(), bizCloudById.getString("name"), 1);
            // 三级
            for (Map<String, String> map : value) {
                // Leaf nodes take the cloud id as parent id, which allocateAppTree later reads
                // back as "parentid".
                tn.addChild(new TreeNode(cloudId, map.get("id"), map.get("name"), 1));
            }
            root.addChild(tn);
        }
        treeLeft.addNode(root);
    }

    private void allocateAppTree(List<Map<String, Object>> selectedNodes) {
        // 用于页面缓存
        Set<String> selectedAppIds = new HashSet<>(16);
        TreeView treeRight = this.getView().getControl(TREE_RIGHT);
        TreeNode root = new TreeNode("", ROOT_NODE_ID, ResManager.loadKDString("已分配", "AppChoseTreePlugin_2", "bos-intlterm-formplugin"));
        root.setIsOpened(true);

        for (Map<String, Object> node : selectedNodes) {
            // 增加过虑条件
            String id = (String) node.get("id");
            String text = (String) node.get("text");
            String parentId = (String) node.get("parentid");
            boolean isParent = (Boolean) node.get("isParent");
            if ("".equals(parentId)) {
                continue;
            }
            // 处理树形结构
            if (isParent) {
                // 二级节点
                TreeNode cloudNode =
                        new TreeNode(ROOT_NODE_ID, id, text);
                cloudNode.setIsOpened(true);
                cloudNode.addChildren(new ArrayList<>());
                root.addChild(cloudNode);
            } else {
                // Looks for the cloud node under the root, searching to depth 2. If it is not
                // found, it is created with the cloud name loaded by id, so picking only
                // application A of cloud C gives root, then C, then A.
                TreeNode treeNode = root.getTreeNode(parentId, 2);
                if (treeNode == null) {
                    // 二级节点
                    DynamicObject bizCloudById = BizCloudServiceHelp.getBizCloudByID(parentId);
                    treeNode = new TreeNode(ROOT_NODE_ID, parentId, bizCloudById.getString("name"), 1);
                    treeNode.setIsOpened(true);
                    root.addChild(treeNode);
                }
                TreeNode appNode = new TreeNode(parentId, id, text);
                treeNode.addChild(appNode);
                selectedAppIds.add(id);
            }
        }
        // 选择的应用范围
        this.getPageCache().put(SELECTED_APP_IDS, SerializationUtils.toJsonString(selectedAppIds));
        // 增加节点
        treeRight.addNode(root);
        treeRight.updateNode(root);
    }

    private Set<String> getSelectedAppIds() {
        Set<String> selected = null;
        // Returns null when nothing has been cached yet; otherwise the JSON is read back as a Set.
        String selectedAppIds = this.getPageCache().get(SELECTED_APP_IDS);
        if (selectedAppIds != null) {
            selected = SerializationUtils.fromJsonString(selectedAppIds, Set.class);
        }
        return selected;
    }

    /**
     * 获取应用云与应用的树形结构
     *
     * @return 树形结构 {"应用云id":[{"id":"xxx", "name":"xxx"}]}
     */
    private Map<String, List<Map<String, String>>> getCloudId2AppMaps() {

        // Grouping by fappid yields one row per distinct application id among enabled rows.
        final String sql = "SELECT fappid FROM t_cts_termproject where fenable = '1' GROUP BY fappid";
        Map<String, List<Map<String, String>>> cloudId2AppMap = new HashMap<>(16);

        DB.query(DBRoute.basedata, sql,
                rs -> {
                    while (rs.next()) {
                        // Each id is loaded as a bos_devportal_bizapp entity, and ids with no such
                        // record are skipped.
                        DynamicObject object =
                                BusinessDataServiceHelper.loadSingleFromCache(
                                        rs.getString(1), "bos_devportal_bizapp");
                        if (object != null) {
                            // Entries are grouped by the id of the application's bizcloud
                            // reference. The list is created for a cloud's first application and
                            // put back after each addition.
                            List<Map<String, String>> appId2Name = cloudId2AppMap.get(((DynamicObject) object.get("bizcloud")).getString("id"));
                            if (appId2Name == null) {
                                appId2Name = new ArrayList<>();
                            }
                            Map<String, String> map = new HashMap<>(16);
                            map.put("id", object.getString("id"));
                            map.put("name", object.getString("name"));
                            appId2Name.add(map);
                            cloudId2AppMap.put(((DynamicObject) object.get("bizcloud")).getString("id"), appId2Name);
                        }
                    }
                    return cloudId2AppMap;
                });
        // The query callback fills this same map before the query returns, so the map is returned
        // directly.
        return cloudId2AppMap;
    }
}
