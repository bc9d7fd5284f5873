// Stand-in for the application platform: a distributed data set, here held in memory.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public interface DataSetX {
    RowMeta getRowMeta();

    /** Runs the function once over all rows; the result has the function's row meta. */
    DataSetX reduceGroup(GroupReduceFunction f);

    /** Stable sort; items are "col" or "col desc" ("asc" allowed), nulls first. */
    DataSetX orderBy(String[] fields);

    /** This data set's rows followed by the other's, columns matched by name. */
    DataSetX union(DataSetX other);
}
