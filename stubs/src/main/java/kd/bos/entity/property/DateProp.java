// Stand-in for the application platform: date field.
package kd.bos.entity.property;


public class DateProp extends DateTimeProp {
    public DateProp(String name) {
        super(name);
    }
}
