/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry):
 * what the extension asks of the agent.
 */
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.StringLocalizer;
import com.wily.util.adt.IGuaranteedCounter;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

public interface IAgent {
    IndexedProperties IAgent_getIndexedProperties();

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    IGuaranteedCounter IAgent_getGuaranteedCounter();

    ConfigurationManager IAgent_getConfigurationManager();

    StringLocalizer IAgent_getStringLocalizer();

    IResource IAgent_getConfigurationResource();
}
