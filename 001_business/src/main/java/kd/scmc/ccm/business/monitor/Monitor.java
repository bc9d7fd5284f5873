package kd.scmc.ccm.business.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * Debug data gathered during one credit call on this thread: the credit orgs found on the bills and
 * per-scheme trace messages, which are also logged. clear() drops it and the published context.
 */
public class Monitor {

    private static final Log logger = LogFactory.getLog(Monitor.class);
    /**
     * withInitial means getDebugInfo never returns null. Each thread keeps its own info until
     * clear() removes it, so a pooled thread that skips clear() carries this call's details into
     * the next call.
     */
    private static final ThreadLocal<DebugInfo> INFO = ThreadLocal.withInitial(DebugInfo::new);

    private Monitor() {
    }

    public static DebugInfo getDebugInfo() {
        return INFO.get();
    }

    public static DebugDetail getDebugDetail(CreditScheme scheme) {
        // Details are keyed by scheme id, so two CreditScheme instances of the same scheme share
        // one detail.
        return INFO.get().details.computeIfAbsent(scheme.getId(), DebugDetail::new);
    }

    public static void clear() {
        INFO.remove();
        CreditContext.set(null);
    }

    /** Credit orgs of the current call. */
    public static class DebugInfo {

        private Set<Long> orgIds;
        private final Map<Long, DebugDetail> details = new HashMap<>();

        public void setOrgIds(Set<Long> orgIds) {
            this.orgIds = orgIds;
            logger.info("credit orgs {}", orgIds);
        }
    }

    /** Trace messages of one scheme in the current call. */
    public static class DebugDetail {

        private final Long schemeId;

        DebugDetail(Long schemeId) {
            this.schemeId = schemeId;
        }

        public void info(Class<?> source, String message) {
            logger.info("scheme {} ({}): {}", schemeId, source.getSimpleName(), message);
        }
    }
}
