// Stand-in for the application platform: editor control bound to a field of the form's model.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private LocaleString caption;

    public FieldEdit(String key) {
        super(key);
    }

    // The property of the model's current entity type (getEntityType may have replaced it).
    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    // The caption set by a plug-in, else the field's display name.
    public LocaleString getCaption() {
        if (caption != null) {
            return caption;
        }
        IDataEntityProperty prop = getProperty();
        return prop == null ? null : prop.getDisplayName();
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
