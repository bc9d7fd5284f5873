package kd.scmc.ccm.common.apm;

import kd.bos.audit.Auditable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Audit scope of one service call: opened by audit(name), closed by try-with-resources, which logs
 * the scope name and its elapsed time.
 */
public class Audit implements Auditable {

    private static final Log logger = LogFactory.getLog(Audit.class);

    private final String name;
    /**
     * This is taken at construction, so the logged time runs from audit(name) until close.
     */
    private final long beginTime = System.currentTimeMillis();

    private Audit(String name) {
        this.name = name;
    }

    public static Auditable audit(String name) {
        return new Audit(name);
    }

    @Override
    public void close() {
        // Close only logs. A second close logs again with the larger elapsed time.
        logger.info("audit {} cost {} ms", name, System.currentTimeMillis() - beginTime);
    }
}
