// Stand-in for the application platform: a control of a form view (base of field editors, grids, buttons).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    private final String key;
    private IFormView view;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(AbstractFormPlugin plugin) {
        clickListeners.add(plugin);
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }

    // The platform builds listeners anew on every request; the view calls this before plug-ins register again.
    public void clearListeners() {
        clickListeners.clear();
    }
}
