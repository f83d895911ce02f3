// Stand-in for the host platform: ConfigurationChangeListener, written from its callers.
package kd.bos.util;

public class ConfigurationChangeListener {
}
