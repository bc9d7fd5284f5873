// Stand-in for the application platform: the view of an open form: controls from the form's metadata, the model, the plug-ins, and what was shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final MainEntityType originalType;
    private final List<AbstractFormPlugin> plugins;
    private final BillModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(FormShowParameter parameter, List<AbstractFormPlugin> plugins) {
        this.parameter = parameter;
        this.plugins = plugins;
        this.originalType = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
        }
        this.model = new BillModel(entityType());
        model.setPropertyChangedListener(this::propertyChanged);
        for (IDataEntityProperty p : originalType.getProperties()) {
            addFieldControl(p);
            if (p instanceof EntryProp) {
                ((EntryProp) p)._collectionItemPropertyType.getProperties().forEach(this::addFieldControl);
            }
        }
        originalType.getControls().forEach(this::addControl);
    }

    // A control for each field: base data, multi base data and combo fields get their editors.
    private void addFieldControl(IDataEntityProperty p) {
        String key = p.getName();
        if ("id".equals(key) || controls.containsKey(key)) {
            return;
        }
        Control c = p instanceof MulBasedataProp ? new MulBasedataEdit(key) : p instanceof BasedataProp ? new BasedataEdit(key)
                : p instanceof ComboProp ? new ComboEdit(key) : p instanceof EntryProp ? new Control(key) : new FieldEdit(key);
        c.setView(this);
        controls.put(key, c);
    }

    // Extra controls: "key": "kind", or "key": {"kind": "filtergrid", "columns": ["scheme", ...]}.
    private void addControl(String key, String def) {
        JSONObject obj = def.startsWith("{") ? JSON.parseObject(def) : null;
        String kind = obj == null ? def : obj.getString("kind");
        Control c;
        if ("filtergrid".equals(kind)) {
            FilterGrid grid = new FilterGrid(key);
            if (obj != null && obj.getJSONArray("columns") != null) {
                for (Object col : obj.getJSONArray("columns")) {
                    Map<String, Object> column = new HashMap<>();
                    column.put("fieldName", String.valueOf(col));
                    grid.getFilterColumns().add(column);
                }
            }
            c = grid;
        } else if ("reportlist".equals(kind)) {
            c = new ReportList(key);
        } else {
            c = new Control(key);
        }
        c.setView(this);
        controls.put(key, c);
    }

    // The entity type the plug-ins choose in getEntityType, else the form's own.
    public MainEntityType entityType() {
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(originalType);
        for (AbstractFormPlugin p : plugins) {
            p.getEntityType(e);
        }
        return e.getNewEntityType() == null ? originalType : e.getNewEntityType();
    }

    // Start of a user action: as the platform rebuilds a form per request, the entity type is asked for again
    // and the plug-ins initialize and register their listeners anew on the model as it stands.
    public void beginAction() {
        model.setDataEntityType(entityType());
        controls.values().forEach(Control::clearListeners);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
            p.registerListener(e);
        }
    }

    private void propertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(e);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public BillModel getBillModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Only records the flag per key for isVisible, unlike the platform's view, which sends the
        // visibility change to the client.
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    // Controls are visible until a plug-in hides them.
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void showTipNotification(String message) {
        // Only records the message for getTips, unlike the platform's view, which shows it to the
        // user as a tip.
        tips.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records the parameter for getShownForms, unlike the platform's view, which has the
        // client open the form.
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    // The stand-in has no client to refresh; control state is read directly from the controls.
    @Override
    public void updateView(String key) {
    }
}
