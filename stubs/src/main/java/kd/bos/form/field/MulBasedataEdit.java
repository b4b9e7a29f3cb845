// Stand-in for the platform's field editor MulBasedataEdit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
