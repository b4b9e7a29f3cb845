// Stand-in for the platform's tree node: id, parent id, text and children; it goes through JSON and
// is searched by id or by text down to a given depth.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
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

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or the first node below it (at most maxLevel levels down) with the id, or null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (maxLevel > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to the list this node and the nodes below it (at most maxLevel levels down) whose text contains the text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String search, int maxLevel) {
        if (text != null && search != null && text.contains(search)) {
            list.add(this);
        }
        if (maxLevel > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, search, maxLevel - 1);
            }
        }
        return list;
    }
}
