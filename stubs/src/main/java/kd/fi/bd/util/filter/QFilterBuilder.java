// Stand-in for the host platform (its other module, fi.bd): QFilterBuilder, written from its callers.
package kd.fi.bd.util.filter;

public class QFilterBuilder {
}
