package com.ixravik.hdt.spark;

import java.io.Serializable;

/**
 * Count, minimum and maximum of a set of observations. The empty value counts 0, and its min and
 * max are widened by the first observation added to it.
 */
public class Stats implements Serializable {
	private long count = 0;
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;

	public Stats() {
	}

	public Stats(long v) {
		count = 1;
		min = v;
		max = v;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getMin() {
		return min;
	}

	public void setMin(long min) {
		this.min = min;
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
	}
}
