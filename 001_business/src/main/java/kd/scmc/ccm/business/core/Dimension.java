package kd.scmc.ccm.business.core;

import java.util.List;

/**
 * A credit dimension (ccm_dimension): its id and its roles in order.
 */
public class Dimension {

    private final Long id;
    private final List<Role> roles;

    public Dimension(Long id, List<Role> roles) {
        this.id = id;
        // The list is kept as given; its order fixes the order of the parts in DimensionValue.
        this.roles = roles;
    }

    public Long getId() {
        return id;
    }

    public List<Role> getRoles() {
        return roles;
    }
}
