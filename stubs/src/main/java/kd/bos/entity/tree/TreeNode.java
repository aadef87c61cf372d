/*
 * Stands in for the host platform's TreeNode: one node of a tree with its child nodes.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder of node fields; expend has no setter here, so isExpend always gives false.
 */
public class TreeNode {

    private String id;
    private String text;
    private String parentid;
    private Object data;
    private boolean expend;
    private final List<TreeNode> children = new ArrayList<>();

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

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isExpend() {
        return expend;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
