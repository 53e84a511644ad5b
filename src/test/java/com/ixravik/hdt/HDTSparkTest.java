/*
 * Checks HDTSpark.AsSortedKeyValueRDD on a local Spark context: duplicate keys collapse, the
 * distinct keys come back sorted and numbered from 0, and the two accumulators record what the
 * test expects.
 */
package com.ixravik.hdt;

import static org.junit.Assert.assertEquals;

import com.ixravik.hdt.impl.DictEntry;
import com.ixravik.hdt.spark.StatsAccumulator;

import java.util.Arrays;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.Test;

public class HDTSparkTest {

	@Test
	public void asSortedKeyValueRDDNumbersTheDistinctKeysInOrderAndCountsThem() {
		// Two local threads with the UI off; try-with-resources stops the context even when an
		// assertion fails.
		try (JavaSparkContext jsc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))) {
			StatsAccumulator stats = new StatsAccumulator();
			StatsAccumulator keyStats = new StatsAccumulator();
			// Accumulators must be registered with the context before the job runs, or their
			// updates are not collected.
			jsc.sc().register(stats);
			jsc.sc().register(keyStats);
			StringBuilder entries = new StringBuilder();
			// "x", "a", "x" over two partitions yields a numbered 0 and x numbered 1.
			for (DictEntry entry : HDTSpark.AsSortedKeyValueRDD(jsc.parallelize(Arrays.asList("x", "a", "x"), 2), stats, keyStats).collect())
				entries.append(entry.getKey()).append(":").append(entry.getValue()).append(" ");
			assertEquals("a:0 x:1 ", entries.toString());
			assertEquals(2, stats.value().getCount());
			assertEquals(1, stats.value().getMax());
			assertEquals(2, keyStats.value().getCount());
		}
	}
}
