// Stand-in for the platform's field property MulComboProp.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp() {
        setPropertyType(String.class);
    }
}
