// Stand-in for the platform's field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public String getFieldKey() {
        return key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Enables or disables the cell of the row: of this field when the key is blank, else of the key's. */
    public void setEnable(String key, boolean enable, int row) {
        (key == null || key.isEmpty() ? this : view.getControl(key)).setEnable(enable, row);
    }
}
