package kd.scmc.ccm.business.archives;

import java.util.LinkedHashMap;

import kd.scmc.ccm.business.core.DimensionValue;

/**
 * The archives loaded for a set of dimension values, keyed by dimension value; get gives null for
 * a dimension value without archive.
 */
public class ArchiveCollection extends LinkedHashMap<DimensionValue, CreditArchive> {

    /**
     * Fixed because the LinkedHashMap base class is Serializable.
     */
    private static final long serialVersionUID = 1L;
}
