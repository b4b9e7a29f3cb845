// Stand-in for the platform's field editor TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
