// Stand-in for the application platform: an audited scope.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
