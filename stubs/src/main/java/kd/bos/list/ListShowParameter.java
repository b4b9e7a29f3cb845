// Stand-in for the platform's parameters of a list (or F7 list) to show.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private boolean showApproved = true;
    private Object selectedRow;
    private List<Object> selectedRows = new ArrayList<>();
    private kd.bos.tree.TreeFilterParameter treeFilterParameter = new kd.bos.tree.TreeFilterParameter();

    public kd.bos.tree.TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(kd.bos.tree.TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The filters the list shown applies to its rows: its list filter's and its tree filter's. */
    public List<QFilter> listedFilters() {
        List<QFilter> filters = new ArrayList<>(listFilterParameter.getQFilters());
        filters.addAll(treeFilterParameter.getQFilters());
        return filters;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isShowApproved() {
        return showApproved;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public Object getSelectedRow() {
        return selectedRow;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<Object> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = new ArrayList<>(java.util.Arrays.asList(selectedRows));
    }
}
