package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One member of a dimension: the role values in the dimension's role order joined with "-", the
 * string ccm_archive.dimensionvalue holds (e.g. "100001-200002"). setValue keeps a given string as
 * it is; putValue sets one role's value while the string is built from a bill. Equal when dimension
 * and value string are equal.
 */
public class DimensionValue {

    public static final String SEPARATOR = "-";

    private final Dimension dimension;
    private final Object[] roleValues;
    private String value;

    public DimensionValue(Dimension dimension) {
        this.dimension = dimension;
        // Role slots are fixed here; roles added to the dimension later have no slot.
        this.roleValues = new Object[dimension.getRoles().size()];
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void putValue(Role role, Object roleValue) {
        // A role not in the dimension gives index -1 and throws ArrayIndexOutOfBoundsException.
        roleValues[dimension.getRoles().indexOf(role)] = roleValue;
        // Clears the cached string so that the next getValue rebuilds it.
        value = null;
    }

    public String getValue() {
        if (value == null) {
            List<String> parts = new ArrayList<>(roleValues.length);
            for (Object roleValue : roleValues) {
                // A role value not yet put becomes the text "null".
                parts.add(String.valueOf(roleValue));
            }
            value = String.join(SEPARATOR, parts);
        }
        return value;
    }

    /** The role values in role order, as the parts of the value string. */
    public List<String> getRoleValues() {
        List<String> parts = new ArrayList<>();
        // Limit -1 keeps empty parts: "a--b" gives a, "", b. A role value containing "-" splits
        // into extra parts.
        for (String part : getValue().split(SEPARATOR, -1)) {
            parts.add(part);
        }
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DimensionValue)) {
            return false;
        }
        DimensionValue other = (DimensionValue) o;
        // getValue builds the string, so calling putValue on a value already used as a map key
        // changes its hash.
        return Objects.equals(dimension.getId(), other.dimension.getId()) && Objects.equals(getValue(), other.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension.getId(), getValue());
    }

    @Override
    public String toString() {
        return getValue();
    }
}
