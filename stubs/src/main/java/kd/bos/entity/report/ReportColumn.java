// Stand-in for the application platform: a data column of a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType = "text";
    private String refBasedataProp;
    private int scale = -1;
    private boolean zeroShow;

    public static ReportColumn createBaseDataColumn(String fieldKey, String baseEntityNumber) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType("basedata");
        c.setRefBasedataProp(baseEntityNumber);
        c.setCaption(new LocaleString(fieldKey));
        return c;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** The base data entity number the column's values refer to. */
    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    public String toString() {
        return fieldKey + "(" + (getCaption() == null ? null : getCaption().getLocaleValue()) + ")";
    }
}
