// Stand-in for the platform's field property DateProp.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    public DateProp() {
        setPropertyType(java.util.Date.class);
    }
}
