// Stand-in for the host platform (its other module, fi.bd): IRateCalculator, written from its callers.
package kd.fi.bd.rate;

public class IRateCalculator {
}
