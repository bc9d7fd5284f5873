// Stand-in for the application platform: multi-select combo field; values are stored comma-wrapped.
package kd.bos.entity.property;


public class MulComboProp extends ComboProp {
    public MulComboProp(String name) {
        super(name);
    }
}
