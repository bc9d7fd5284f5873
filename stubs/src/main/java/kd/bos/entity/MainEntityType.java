// Stand-in for the application platform: the main entity type of a bill, base data, form or report, read from metadata JSON.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private List<Map<String, Object>> operations = new ArrayList<>();
    private Map<String, String> controls = new LinkedHashMap<>();
    private Map<String, Object> report;

    public MainEntityType(String name) {
        super(name);
    }

    /** A property by name; "entry.field" finds a field of an entry. Null when absent. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && getProperty(name.substring(0, dot)) instanceof EntryProp) {
            EntryProp entry = (EntryProp) getProperty(name.substring(0, dot));
            return entry._collectionItemPropertyType.getProperty(name.substring(dot + 1));
        }
        return p;
    }

    /** An entity type of the same name holding only the given properties (plus id). */
    public EntityType getSubEntityType(Collection<String> props) {
        EntityType t = new EntityType(getName());
        t.setDisplayName(getDisplayName());
        for (IDataEntityProperty p : getProperties()) {
            if ("id".equals(p.getName()) || props.contains(p.getName())) {
                t.addProperty(((DynamicProperty) p).clone());
            }
        }
        return t;
    }

    /** Operations: maps with "key", "type" and "name" (a locale map). */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    /** Extra controls of a form: key -> kind (button, reportlist, filtergrid, ...). */
    public Map<String, String> getControls() {
        return controls;
    }

    /** The report configuration object of a report's metadata, or null. */
    public Map<String, Object> getReport() {
        return report;
    }

    public void setReport(Map<String, Object> report) {
        this.report = report;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
