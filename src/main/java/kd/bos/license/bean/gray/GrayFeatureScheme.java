/*
 * Serializable holder of a single boxed id, which is null until set; it has no other state or
 * behaviour.
 */
package kd.bos.license.bean.gray;

import java.io.Serializable;

public class GrayFeatureScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;

    public GrayFeatureScheme() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
