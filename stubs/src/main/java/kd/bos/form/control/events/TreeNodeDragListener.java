// Stand-in for the platform's tree node drag listener.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
    void treeNodeDragged(TreeNodeDragEvent e);
}
