package kd.scmc.ccm.business.core;

/**
 * A bill field named by a bill registration: its key, the entry it sits on (null on the header)
 * and its property path below that entry.
 */
public class Field {

    private final String key;
    private final String entryKey;
    private final String fullName;

    public Field(String key, String entryKey) {
        this.key = key;
        // A blank entry key becomes null, so callers only need to test for null.
        this.entryKey = entryKey == null || entryKey.trim().isEmpty() ? null : entryKey;
        // The path is always the key itself.
        this.fullName = key;
    }

    public String getKey() {
        return key;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFullName() {
        return fullName;
    }
}
