// Stand-in for the host platform (its other module, fi.bd): Prop, written from its callers.
package kd.fi.bd.model.schema.property;

public class Prop {
}
