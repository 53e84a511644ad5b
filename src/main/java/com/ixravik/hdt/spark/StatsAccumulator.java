/*
 * Folds Stats records into one running Stats for a Spark job, summing counts and keeping the
 * lowest min and highest max.
 */
package com.ixravik.hdt.spark;

import org.apache.spark.util.AccumulatorV2;

public class StatsAccumulator extends AccumulatorV2<Stats, Stats> {

    private Stats stats;

    public StatsAccumulator() {
        stats = new Stats();
    }

    @Override
    public boolean isZero() {
        return stats.getCount() == 0;
    }

    @Override
    public AccumulatorV2<Stats, Stats> copy() {
        StatsAccumulator copy = new StatsAccumulator();
        // Copies by merging this value into a fresh Stats, so the copy shares no object with this
        // one.
        copy.merge(this);
        return copy;
    }

    @Override
    public void reset() {
        stats = new Stats();
    }

    @Override
    public void add(Stats in) {
        stats.setCount(stats.getCount() + in.getCount());
        stats.setMin(Math.min(stats.getMin(), in.getMin()));
        stats.setMax(Math.max(stats.getMax(), in.getMax()));
    }

    @Override
    public void merge(AccumulatorV2<Stats, Stats> av) {
        add(av.value());
    }

    @Override
    public Stats value() {
        // Returns the live object, not a copy.
        return stats;
    }
}
