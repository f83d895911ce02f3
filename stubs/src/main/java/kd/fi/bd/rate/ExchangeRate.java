// Stand-in for the host platform (its other module, fi.bd): ExchangeRate, written from its callers.
package kd.fi.bd.rate;

public class ExchangeRate {
}
