// Stand-in for the host platform: FlexService, written from its callers.
package kd.bos.flex;

public class FlexService {
}
