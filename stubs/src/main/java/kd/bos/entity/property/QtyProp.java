// Stand-in for the application platform: quantity field.
package kd.bos.entity.property;


public class QtyProp extends DecimalProp {
    public QtyProp(String name) {
        super(name);
    }
}
