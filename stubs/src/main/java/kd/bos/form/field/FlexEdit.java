// Stand-in for the platform's field editor FlexEdit.
package kd.bos.form.field;

public class FlexEdit extends FieldEdit {
}
