// Stand-in for the host platform: CustomPrintDataEntitiesArgs, written from its callers.
package kd.bos.entity.plugin.args;

public class CustomPrintDataEntitiesArgs {
}
