// Stand-in for the host platform: TableDefine, written from its callers.
package kd.bos.entity.botp.runtime;

public class TableDefine {
}
