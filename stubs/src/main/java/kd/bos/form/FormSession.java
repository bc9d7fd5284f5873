// Stand-in for the application platform: host and test entry that opens a form with its plug-ins and drives it as a user would.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormSession {
    private final FormView view;
    private final BillModel model;

    private FormSession(FormShowParameter parameter, AbstractFormPlugin[] plugins) {
        view = new FormView(parameter, List.of(plugins));
        model = view.getBillModel();
    }

    /** A new bill (or form) with a fresh BillShowParameter. */
    public static FormSession open(String formId, AbstractFormPlugin... plugins) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return open(parameter, plugins);
    }

    /** A new bill, or the stored bill when the parameter is a BillShowParameter with a pk id. */
    public static FormSession open(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        FormSession s = new FormSession(parameter, plugins);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        s.start(pk == null ? s.model.newDataEntity(true) : stored(parameter.getFormId(), pk), pk == null);
        return s;
    }

    /** A new bill copied from the stored bill pk (without ids); fires afterCopyData. */
    public static FormSession copy(String formId, Object pk, AbstractFormPlugin... plugins) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        FormSession s = new FormSession(parameter, plugins);
        s.start(BillModel.copy(stored(formId, pk)), null);
        return s;
    }

    /** A plug-in instance from its class name. */
    public static AbstractFormPlugin plugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create plug-in " + className, e);
        }
    }

    private static DynamicObject stored(String formId, Object pk) {
        DynamicObject data = DataStore.get(formId, pk);
        if (data == null) {
            throw new IllegalArgumentException("No " + formId + " with id " + pk);
        }
        return data;
    }

    // newBill: true new, false loaded, null copied.
    private void start(DynamicObject data, Boolean newBill) {
        model.setDataEntity(data);
        view.beginAction();
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (newBill == null) {
                p.afterCopyData(e);
            } else if (newBill) {
                p.afterCreateNewData(e);
            }
        }
        view.getPlugins().forEach(p -> p.beforeBindData(e));
        view.getPlugins().forEach(p -> p.afterBindData(e));
    }

    /** Sets a header field, or an entry field on the current row; propertyChanged fires when the value changes. */
    public void setValue(String key, Object value) {
        view.beginAction();
        model.setValue(key, value);
    }

    /** Sets an entry field on that row, which becomes the entry's current row. */
    public void setValue(String key, Object value, int row) {
        selectRow(model.entryOf(key), row);
        view.beginAction();
        model.setValue(key, value, row);
    }

    public Object getValue(String key) {
        return model.getValue(key);
    }

    public Object getValue(String key, int row) {
        return model.getValue(key, row);
    }

    public void selectRow(String entryKey, int row) {
        if (entryKey != null) {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
    }

    public int createNewEntryRow(String entryKey) {
        view.beginAction();
        return model.createNewEntryRow(entryKey);
    }

    /** Clicks a control; false when no plug-in listens to its clicks. */
    public boolean click(String key) {
        view.beginAction();
        Control c = control(key);
        List<AbstractFormPlugin> listeners = new ArrayList<>(c.getClickListeners());
        for (AbstractFormPlugin p : listeners) {
            p.click(new EventObject(c));
        }
        return !listeners.isEmpty();
    }

    /** Opens the F7 list of a base data field (header or current row); null when a listener cancelled it. */
    public ListShowParameter openF7(String key) {
        view.beginAction();
        BasedataEdit c = control(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(model.refEntity(key));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, model.getProperty(key), list);
        for (BeforeF7SelectListener l : new ArrayList<>(c.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        return e.isCancel() ? null : list;
    }

    /** Opens the F7 list of an entry field on that row. */
    public ListShowParameter openF7(String key, int row) {
        selectRow(model.entryOf(key), row);
        return openF7(key);
    }

    /**
     * The stored records the F7 list offers: its set filter and added filters all apply, and of an entity with
     * the fields only status C and enable 1 records.
     */
    public List<DynamicObject> f7Rows(ListShowParameter list) {
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        MainEntityType type = EntityMetadataCache.getDataEntityType(list.getFormId());
        filters.add(type.getProperty("status") == null ? null : new QFilter("status", "=", "C"));
        filters.add(type.getProperty("enable") == null ? null : new QFilter("enable", "=", "1"));
        return DataStore.select(list.getFormId(), filters.toArray(new QFilter[0]));
    }

    /** Runs an operation: beforeDoOperation, then operations of type save or submit store the bill. Returns its pk. */
    public Object doOperation(String operateKey) {
        view.beginAction();
        BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        view.getPlugins().forEach(p -> p.beforeDoOperation(e));
        String type = operateKey;
        for (Map<String, Object> op : model.getDataEntityType().getOperations()) {
            if (operateKey.equals(op.get("key"))) {
                type = String.valueOf(op.get("type"));
            }
        }
        if ("save".equals(type) || "submit".equals(type)) {
            DataStore.save(model.getDataEntity());
        }
        return model.getDataEntity().getPkValue();
    }

    /** The form last shown with a CloseCallBack of that action id closes and returns data to its plug-in. */
    public void returnFromForm(String actionId, Object returnData) {
        view.beginAction();
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shown.get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, actionId, returnData));
                return;
            }
        }
        throw new IllegalArgumentException("No form was shown with action id " + actionId);
    }

    public ImportResult importRow(Map<String, Object> row, Map<String, Object> option) {
        return importRows(List.of(row), option).get(0);
    }

    /**
     * Imports source rows as new bills: initImportData once, then per row: a row with a base data value that names
     * no record is rejected with a message for each such value; else beforeImportData, the row written
     * into the model, afterImportData (a KDBizException rejects the row with its message), and the bill saved
     * unless the row was cancelled.
     */
    public List<ImportResult> importRows(List<Map<String, Object>> rows, Map<String, Object> option) {
        Map<String, Object> options = option == null ? new HashMap<>() : option;
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, rows);
        view.getPlugins().forEach(p -> p.initImportData(init));
        List<ImportResult> results = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            model.setDataEntity(model.newDataEntity(false));
            List<String> unknown = model.importData(row);
            model.setDataEntity(model.newDataEntity(false));
            if (!unknown.isEmpty()) {
                results.add(new ImportResult(true, unknown, model.getDataEntity()));
                continue;
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, row, options);
            view.getPlugins().forEach(p -> p.beforeImportData(before));
            List<String> messages = new ArrayList<>();
            if (before.isCancel()) {
                if (before.getCancelMessage() != null) {
                    messages.add(before.getCancelMessage());
                }
                results.add(new ImportResult(true, messages, model.getDataEntity()));
                continue;
            }
            model.importData(row);
            ImportDataEventArgs after = new ImportDataEventArgs(model);
            if (before.isFireAfterImportData()) {
                try {
                    view.getPlugins().forEach(p -> p.afterImportData(after));
                } catch (KDBizException ex) {
                    after.setCancel(true);
                    messages.add(ex.getMessage());
                }
            }
            messages.addAll(after.getCancelMessages());
            if (!after.isCancel()) {
                DataStore.save(model.getDataEntity());
            }
            results.add(new ImportResult(after.isCancel(), messages, model.getDataEntity()));
        }
        return results;
    }

    public FormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public DynamicObject getDataEntity() {
        return model.getDataEntity();
    }

    /** The control, or null for an unknown key. */
    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public boolean isVisible(String key) {
        return view.isVisible(key);
    }

    public boolean isMustInput(String key) {
        return this.<FieldEdit>control(key).isMustInput();
    }

    public String getCaption(String key) {
        FieldEdit c = control(key);
        return c.getCaption() == null ? null : c.getCaption().getLocaleValue();
    }

    public List<ComboItem> getComboItems(String key) {
        return this.<ComboEdit>control(key).getComboItems();
    }

    public List<String> getTips() {
        return view.getTips();
    }

    public List<FormShowParameter> getShownForms() {
        return view.getShownForms();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    private <T extends Control> T control(String key) {
        T c = view.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("Form " + view.getFormShowParameter().getFormId() + " has no control " + key);
        }
        return c;
    }

    /** Outcome of one imported row: cancelled or saved, the messages, and the bill as written. */
    public static final class ImportResult {
        private final boolean cancel;
        private final List<String> messages;
        private final DynamicObject dataEntity;

        ImportResult(boolean cancel, List<String> messages, DynamicObject dataEntity) {
            this.cancel = cancel;
            this.messages = messages;
            this.dataEntity = dataEntity;
        }

        public boolean isCancel() {
            return cancel;
        }

        public List<String> getMessages() {
            return messages;
        }

        public DynamicObject getDataEntity() {
            return dataEntity;
        }
    }
}
