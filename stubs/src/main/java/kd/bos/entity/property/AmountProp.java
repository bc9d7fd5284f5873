// Stand-in for the application platform: amount field.
package kd.bos.entity.property;


public class AmountProp extends DecimalProp {
    public AmountProp(String name) {
        super(name);
    }
}
