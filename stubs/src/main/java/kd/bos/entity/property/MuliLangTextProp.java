// Stand-in for the platform's field property MuliLangTextProp: its value is an OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
    }

    @Override
    public Object newValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }
}
