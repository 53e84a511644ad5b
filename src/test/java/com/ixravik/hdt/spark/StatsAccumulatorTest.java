/*
 * Checks that StatsAccumulator adds counts and widens min and max over single-value Stats, merges
 * another accumulator the same way, and after reset starts again from the empty state.
 */
package com.ixravik.hdt.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatsAccumulatorTest {

	static void assertStats(long count, long min, long max, Stats stats) {
		assertEquals(count, stats.getCount());
		assertEquals(min, stats.getMin());
		assertEquals(max, stats.getMax());
	}

	@Test
	public void addAndMergeCountAndWidenTheRangeAndResetEmptiesIt() {
		StatsAccumulator accumulator = new StatsAccumulator();
		accumulator.add(new Stats(5));
		accumulator.add(new Stats(2));
		StatsAccumulator other = new StatsAccumulator();
		other.add(new Stats(9));
		// The values 5 and 2 merged with 9 give count 3, min 2 and max 9.
		accumulator.merge(other);
		assertStats(3, 2, 9, accumulator.value());

		accumulator.reset();
		assertTrue(accumulator.isZero());
		// A single 4 giving min 4 and max 4 shows that the reset state holds no earlier bounds.
		accumulator.add(new Stats(4));
		assertStats(1, 4, 4, accumulator.value());
	}
}
