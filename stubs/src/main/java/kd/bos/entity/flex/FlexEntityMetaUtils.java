// Stand-in for the host platform: FlexEntityMetaUtils, written from its callers.
package kd.bos.entity.flex;

public class FlexEntityMetaUtils {
}
