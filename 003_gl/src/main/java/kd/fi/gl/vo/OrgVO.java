/*
 * Pairs an organization's id and name, fixed at construction since there are no setters;
 * Serializable with a fixed serialVersionUID.
 */
package kd.fi.gl.vo;

import java.io.Serializable;

/**
 * 组织节点信息
 */
public class OrgVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    public OrgVO(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
