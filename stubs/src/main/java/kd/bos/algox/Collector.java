// Stand-in for the application platform: receives the rows a group reduce function emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
