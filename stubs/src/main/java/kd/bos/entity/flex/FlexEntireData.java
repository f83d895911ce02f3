// Stand-in for the host platform: FlexEntireData, written from its callers.
package kd.bos.entity.flex;

public class FlexEntireData {

    public static class FlexData {
    }

    public static class FlexFieldDataType {
    }
}
