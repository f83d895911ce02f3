// Stand-in for the host platform: Field, written from its callers.
package kd.bos.algo;

/** A named, typed column of a RowMeta. */
public class Field implements java.io.Serializable {
    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return name;
    }
}
