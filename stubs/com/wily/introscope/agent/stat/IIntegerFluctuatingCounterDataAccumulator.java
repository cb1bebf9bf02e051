/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * a metric that goes up and down.
 */
package com.wily.introscope.agent.stat;

public interface IIntegerFluctuatingCounterDataAccumulator {
    void IIntegerFluctuatingCounterDataAccumulator_increment();

    void IIntegerFluctuatingCounterDataAccumulator_decrement();
}
