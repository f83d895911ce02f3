// Stand-in for the host platform: AccountEdit, written from its callers.
package kd.bos.ext.fi.metadata.edit;

import kd.bos.form.field.BasedataEdit;

/** The account field's control (a base data field of bd_accountview). */
public class AccountEdit extends BasedataEdit {
}
