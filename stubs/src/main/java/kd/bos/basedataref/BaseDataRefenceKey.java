// Stand-in for the host platform: BaseDataRefenceKey, written from its callers.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
}
