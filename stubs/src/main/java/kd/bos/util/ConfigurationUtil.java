// Stand-in for the host platform: ConfigurationUtil, written from its callers.
package kd.bos.util;

public class ConfigurationUtil {
}
