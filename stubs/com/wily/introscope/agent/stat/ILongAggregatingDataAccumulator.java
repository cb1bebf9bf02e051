/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a metric that averages data points.
 */
package com.wily.introscope.agent.stat;

public interface ILongAggregatingDataAccumulator {
    void ILongAggregatingDataAccumulator_recordDataPoint(long value);
}
