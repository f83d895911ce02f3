// Stand-in for the host platform: TableDefine, written from its callers.
package kd.bos.entity.botp.runtime;

/** A table known to the link tracker, with the entity it belongs to. */
public class TableDefine {
    private final Long tableId;
    private final String entityNumber;

    public TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
