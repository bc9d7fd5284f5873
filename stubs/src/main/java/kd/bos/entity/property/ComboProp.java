// Stand-in for the application platform: combo (drop-down) field.
package kd.bos.entity.property;


public class ComboProp extends TextProp {
    public ComboProp(String name) {
        super(name);
    }
}
