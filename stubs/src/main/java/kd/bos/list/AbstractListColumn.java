// Stand-in for the platform's list column base: the field the column shows.
package kd.bos.list;

public abstract class AbstractListColumn implements IListColumn {
    private String listFieldKey;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }
}
