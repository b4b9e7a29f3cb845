// Stand-in for the platform's field property TextProp.
package kd.bos.entity.property;

public class TextProp extends VarcharProp {
    public TextProp() {
        setPropertyType(String.class);
    }
}
