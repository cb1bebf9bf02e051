/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a metric that counts incidents per interval.
 */
package com.wily.introscope.agent.stat;

public interface ILongIntervalCounterDataAccumulator {
    boolean IDataAccumulator_isShutOff();

    void ILongIntervalCounterDataAccumulator_addSingleIncident();

    /** Adds {@code value} incidents; 0 makes the metric appear without counting. */
    void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
