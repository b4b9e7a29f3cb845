// Stand-in for the platform's form configuration: the list forms of an entity.
package kd.bos.form;

public class FormConfig {
    private String f7ListFormId;

    public String getF7ListFormId() {
        return f7ListFormId;
    }

    public void setF7ListFormId(String f7ListFormId) {
        this.f7ListFormId = f7ListFormId;
    }
}
