// Stand-in for the application platform: the rows shown by a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    int getRowCount();

    /** The row as an object: columns by key, base data columns hold the loaded base data. */
    DynamicObject getRowData(int rowIndex);
}
