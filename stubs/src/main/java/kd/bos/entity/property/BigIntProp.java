// Stand-in for the application platform: big integer field (holds a plain id, not a reference).
package kd.bos.entity.property;


public class BigIntProp extends LongProp {
    public BigIntProp(String name) {
        super(name);
    }
}
