// Stand-in for the host platform: AccountEdit, written from its callers.
package kd.bos.ext.fi.metadata.edit;

public class AccountEdit {
}
