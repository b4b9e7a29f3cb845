// Stand-in for the platform's field property LargeTextProp.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp() {
        setPropertyType(String.class);
    }
}
