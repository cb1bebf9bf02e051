/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry): an element of a transaction.
 */
package com.wily.introscope.agent.trace.cas;

public interface ITransactionElement {
}
