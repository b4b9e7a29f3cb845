// Stand-in for the platform's field property GroupProp: the group field a tree list's tree is built on.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    private boolean needRefreshTree = true;

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }
}
