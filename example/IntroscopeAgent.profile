# Profile of the example's stand-in Introscope agent.
introscope.agent.agentName=Mule4Example
# INFO, DEBUG or TRACE
log4j.logger.IntroscopeAgent=INFO
introscope.agent.charEncoding=UTF-8
# hot properties of the Mule extension: at most one flow name, ten processes per flow
introscope.agent.flowName.clamp=1
introscope.agent.processes.clamp=10
