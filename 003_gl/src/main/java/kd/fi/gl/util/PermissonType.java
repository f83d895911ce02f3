/*
 * Report permission kinds, each carrying its permission item id from PermItemEnum, read through
 * getPermId.
 */
package kd.fi.gl.util;

import kd.fi.gl.enums.PermItemEnum;

/**
 * 权限项：查看、新增、引出，及其权限项id
 */
public enum PermissonType {
    VIEW(PermItemEnum.VIEW),
    NEW(PermItemEnum.ADDNEW),
    EXPORT(PermItemEnum.EXPORTEXCEL);

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
