// Stand-in for the host platform: ImportLogger, written from its callers.
package kd.bos.entity.plugin;

public class ImportLogger {
}
