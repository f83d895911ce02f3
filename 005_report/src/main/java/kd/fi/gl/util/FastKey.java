package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A map key (and sort key) made of factors, equal when the factors are equal in order.
 */
public class FastKey {

	/** Counts the keys built, for logging. */
	public static int INIT_COUNT = 0;

	public static final FastKey EMPTY = new FastKey(Collections.emptyList());

	private final List<Object> factors;

	public FastKey() {
		this(new ArrayList<>(6));
	}

	public FastKey(Object... factors) {
		this(new ArrayList<>(Arrays.asList(factors)));
	}

	private FastKey(List<Object> factors) {
		this.factors = factors;
		INIT_COUNT++;
	}

	public void addFactor(Object factor) {
		factors.add(factor);
	}

	public List<Object> getFactors() {
		return factors;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof FastKey && factors.equals(((FastKey) o).factors);
	}

	@Override
	public int hashCode() {
		return factors.hashCode();
	}

	@Override
	public String toString() {
		return "FastKey" + factors;
	}
}
