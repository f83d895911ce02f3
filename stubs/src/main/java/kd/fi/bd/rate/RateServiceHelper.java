// Stand-in for the host platform (its other module, fi.bd): RateServiceHelper, written from its callers.
package kd.fi.bd.rate;

public class RateServiceHelper {
}
