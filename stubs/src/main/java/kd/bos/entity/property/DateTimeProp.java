// Stand-in for the platform's field property DateTimeProp.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }
}
