// Stand-in for the platform's helper that prepares the parameters of a list to show.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A lookup list (F7) of the entity's saved rows. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId("bos_listf7");
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        return p;
    }
}
