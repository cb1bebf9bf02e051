/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * keeps the metrics by name, readable afterwards with get(name).
 */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;

public class DataAccumulatorFactory {
    private final Map<String, Object> accumulators = new TreeMap<String, Object>();

    public synchronized ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
        return (ILongIntervalCounterDataAccumulator) lookup(name, new IntervalCounter());
    }

    public synchronized ILongAggregatingDataAccumulator safeGetLongAverageDataAccumulator(String name) {
        return (ILongAggregatingDataAccumulator) lookup(name, new Average());
    }

    public synchronized IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
        return (IIntegerFluctuatingCounterDataAccumulator) lookup(name, new FluctuatingCounter());
    }

    private Object lookup(String name, Object created) {
        Object accumulator = accumulators.get(name);
        if (accumulator == null) {
            accumulators.put(name, created);
            accumulator = created;
        }
        return accumulator;
    }

    /** The metric of that name, or null. */
    public synchronized Object get(String name) {
        return accumulators.get(name);
    }

    public synchronized Map<String, Object> getAll() {
        return new TreeMap<String, Object>(accumulators);
    }

    public static class IntervalCounter implements ILongIntervalCounterDataAccumulator {
        private long count;

        public boolean IDataAccumulator_isShutOff() {
            return false;
        }

        public synchronized void ILongIntervalCounterDataAccumulator_addSingleIncident() {
            count++;
        }

        public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
            count += value;
        }

        public synchronized long getCount() {
            return count;
        }

        @Override
        public String toString() {
            return "count=" + getCount();
        }
    }

    public static class Average implements ILongAggregatingDataAccumulator {
        private long count;
        private long total;
        private long min;
        private long max;

        public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
            min = count == 0 ? value : Math.min(min, value);
            max = count == 0 ? value : Math.max(max, value);
            count++;
            total += value;
        }

        public synchronized long getCount() {
            return count;
        }

        public synchronized long getMax() {
            return max;
        }

        public synchronized long getMean() {
            return count == 0 ? 0 : total / count;
        }

        @Override
        public synchronized String toString() {
            return "count=" + count + " min=" + min + " max=" + max + " mean=" + getMean();
        }
    }

    public static class FluctuatingCounter implements IIntegerFluctuatingCounterDataAccumulator {
        private int value;

        public synchronized void IIntegerFluctuatingCounterDataAccumulator_increment() {
            value++;
        }

        public synchronized void IIntegerFluctuatingCounterDataAccumulator_decrement() {
            value--;
        }

        public synchronized int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "value=" + getValue();
        }
    }
}
