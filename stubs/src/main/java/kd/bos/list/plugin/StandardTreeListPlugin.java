// Stand-in for the platform's tree list plugin base: the tree list view, its tree model and the tree events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    /** The list view asks for its tree list view; the platform's own is used when none is given. */
    public void createTreeListView(CreateTreeListViewEvent e) {
        if (e.getView() == null) {
            e.setView(new TreeListView());
        }
    }

    /** The tree is set up, after the tree model exists and before the list's rows are read. */
    public void initializeTree(EventObject e) {
    }

    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public TreeListView getTreeListView() {
        return ((ListView) getView()).getTreeListView();
    }
}
