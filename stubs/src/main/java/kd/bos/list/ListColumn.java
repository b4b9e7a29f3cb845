// Stand-in for the platform's list column of a field.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
    public ListColumn(String listFieldKey) {
        setListFieldKey(listFieldKey);
    }
}
