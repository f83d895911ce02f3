// Stand-in for the host platform (its other module, fi.bd): AccountTableSchema, written from its callers.
package kd.fi.bd.model.schema.basedata;

public class AccountTableSchema {
}
