// Stand-in for the host platform (its other module, fi.bd): AccountBookSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;

public class AccountBookSchema {
}
