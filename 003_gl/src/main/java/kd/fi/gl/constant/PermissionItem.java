/*
 * Holds four fixed permission item id strings, ENDINIT, ANTIENDINIT, IMPORT and EXPORT, as shared
 * constants.
 */
package kd.fi.gl.constant;

/**
 * 权限项
 */
public class PermissionItem {
    public static final String ENDINIT = "4730fc9f000005ae";
    public static final String ANTIENDINIT = "4730fc9f000006ae";
    public static final String IMPORT = "4730fc9f000003ae";
    public static final String EXPORT = "4730fc9f000004ae";
}
