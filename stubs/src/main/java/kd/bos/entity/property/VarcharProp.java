// Stand-in for the platform's field property VarcharProp.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
    public VarcharProp() {
        setPropertyType(String.class);
    }
}
