// Stand-in for the platform's field editor FlexEdit.
package kd.bos.form.field;

public class FlexEdit extends BasedataEdit {
    public void registerBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        addBeforeF7SelectListener(listener);
    }
}
