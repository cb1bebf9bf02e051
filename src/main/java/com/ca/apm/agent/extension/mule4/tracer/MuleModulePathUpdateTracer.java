/*
 * Appends an extra module pointing at the agent jar to the list a traced Mule method returns, once
 * that method finishes. The constructor takes the agent's feedback channel for logging and passes
 * it to the shared ModuleFeedbackHolder. ITracer_finishTrace reads the return value, resolves the
 * jar URI, and has MuleModuleDataFetcher build a module from the invoked object and that URI. The
 * jar is found next to the agent's configuration folder, with a fixed path as fallback; the other
 * tracer hooks do nothing.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.mule.MuleModuleDataFetcher;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * Tracer class to create a Mule module for the agent jar and add it to the module list returned by the traced method.
 */
public class MuleModulePathUpdateTracer extends ASingleInstanceTracerFactoryHC {

  /**
   * Fallback jar location, used whenever the path cannot be derived from the configuration file.
   */
  private static final String AGENT_JAR_PATH = "file:/opt/wily/releases/11.1/Agent.jar";

  private final IModuleFeedbackChannel moduleFeedback;

  /**
   * Creates a tracer
   *
   * @param iAgent
   * @param attributeListing
   * @param probeIdentification
   * @param originalTracedObject
   */
  public MuleModulePathUpdateTracer(IAgent iAgent, AttributeListing attributeListing,
                                    ProbeIdentification probeIdentification, Object originalTracedObject) {
    super(iAgent, attributeListing, probeIdentification, originalTracedObject);
    this.moduleFeedback = iAgent.IAgent_getModuleFeedback();
    // Hands this channel to the shared holder singleton so other classes logging through it use
    // the same channel.
    ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(this.moduleFeedback);
  }

  /**
   * No work before the call; the module can only be added once the return value exists.
   */
  @Override
  public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

  }

  @Override
  @SuppressWarnings("unchecked")
  public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    // The traced method's return value is assumed to be a mutable list of modules, because the new
    // module is appended to it in place.
    List<Object> modules = (List<Object>) invocationData.getInvocationReturnValueAsObject();
    // Only a null return skips the work; an empty list still gets the agent module appended.
    if (modules == null) {
      if (moduleFeedback.isDebugEnabled()) {
        moduleFeedback.debug(Mule4GatewayConstants.MODULE,
            "MuleModulePathUpdateTracer - modules list is empty, will not process anything");
      }
      return;
    }

    URI strPath = getAgentPathJarUri();
    moduleFeedback.info(Mule4GatewayConstants.MODULE,
        "MuleModulePathUpdateTracer - Path : " + strPath.toString());
    Object muleModule = MuleModuleDataFetcher.getInstance().createMuleModule(invocationData.getInvocationObject(),
        strPath);
    modules.add(muleModule);
  }

  private URI getAgentPathJarUri() {
    try {
      String configFileName = AgentShim.getAgent().IAgent_getConfigurationResource().IResource_getLocation();
      moduleFeedback.info(Mule4GatewayConstants.MODULE,
          "MuleModulePathUpdateTracer - Config File : " + configFileName);
      // Finds the agent root from the config path, e.g. "/opt/agent/core/config/x.profile" gives
      // idx at "core", so the prefix "/opt/agent/" plus "Agent.jar" yields "/opt/agent/Agent.jar".
      int idx = configFileName.indexOf("core" + File.separator + "config");
      if (idx > -1) {
        String agentPath = configFileName.substring(0, idx);
        agentPath += "Agent.jar";
        return new File(agentPath).toURI();
      }
      // The path has no core/config segment, so the fixed fallback is used.
      return URI.create(AGENT_JAR_PATH);
    } catch (AgentNotAvailableException e) {
      return URI.create(AGENT_JAR_PATH);
    } catch (RuntimeException e) {
      // Any runtime failure while reading or slicing the location also falls back rather than
      // breaking the traced call.
      return URI.create(AGENT_JAR_PATH);
    }
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kInstance;
  }

  @Override
  public boolean ITracerFactory_isShutoff() {
    // Never reports itself as shut off, so the tracer stays active.
    return false;
  }

  /**
   * These stack and transaction hooks are deliberately empty; all work happens in
   * ITracer_finishTrace.
   */
  @Override
  public void doOnStartTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

  }

  @Override
  public void doOnEndTrace(int tracerIndex, IStackElement iStackElement, ITransactionElement iTransactionElement) {

  }

  @Override
  protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement iStackElement) {

  }
}
