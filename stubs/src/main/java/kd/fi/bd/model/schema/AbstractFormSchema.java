// Stand-in for the host platform (its other module, fi.bd): AbstractFormSchema, written from its callers.
package kd.fi.bd.model.schema;

public class AbstractFormSchema {
}
