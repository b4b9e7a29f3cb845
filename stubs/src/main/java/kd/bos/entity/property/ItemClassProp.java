// Stand-in for the platform's item-class field property: a reference whose entity is named, row by
// row, by the value of another field (the type field).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
