// Stand-in for the platform's field property MuliLangTextProp.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(String.class);
    }
}
