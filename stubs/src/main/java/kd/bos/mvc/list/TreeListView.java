// Stand-in for the platform's tree part of a tree list view: the tree model and the tree control the
// list view gives it, and the redraw of the tree when the list is refreshed.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public class TreeListView {
    protected ITreeModel treeModel;
    protected TreeView treeview;

    void bind(ITreeModel treeModel, TreeView treeview) {
        this.treeModel = treeModel;
        this.treeview = treeview;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** Draws the tree again from the model's root. */
    public void refreshTreeView() {
        if (treeModel.getRoot() != null) {
            treeview.deleteAllNodes();
            treeview.addNode(treeModel.getRoot());
        }
    }
}
