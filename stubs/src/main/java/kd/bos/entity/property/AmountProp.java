// Stand-in for the platform's field property AmountProp.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp() {
        setPropertyType(java.math.BigDecimal.class);
    }
}
