// Stand-in for the application platform: multi-select base data field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key) {
        super(key);
    }
}
