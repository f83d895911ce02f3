// Stand-in for the host platform: RegisterPropertyArgs, written from its callers.
package kd.bos.entity.datamodel.events;

public class RegisterPropertyArgs {
}
