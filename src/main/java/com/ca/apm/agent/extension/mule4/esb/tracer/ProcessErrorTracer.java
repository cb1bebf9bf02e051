/*
 * Records an error that a traced method returns instead of throwing. When the return value's class
 * has the simple name MonoError, the tracer reads that object's private "error" field and stores
 * it as the invocation's thrown exception. It then hands off to the inherited finishTrace, so the
 * base error-reporting tracer handles the stored exception as if the method had thrown it.
 */
package com.ca.apm.agent.extension.mule4.esb.tracer;

import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;

public class ProcessErrorTracer extends MethodThrewErrorReportingTracer
{
    public ProcessErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object object)
    {
        super(agent, parameters, probeIdentification, object);
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        // The null check must come first, since getClass on a null return would throw; the match
        // is by simple name only, so a class named MonoError in any package qualifies.
        if (invocationData.getInvocationReturnValueAsObject() != null && invocationData.getInvocationReturnValueAsObject().getClass().getSimpleName().equals("MonoError"))
        {
            Object returnMono = invocationData.getInvocationReturnValueAsObject();
            Object exception = getErrorThroughDeclaredMethod(returnMono);
            // This has to run before super.ITracer_finishTrace, which does the reporting; if the
            // field could not be read, null is stored.
            invocationData.IParameterizedMethodTracer_setThrownException(exception);
        }
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    private Object getErrorThroughDeclaredMethod(Object returnMono)
    {

        try
        {
            // getDeclaredField searches only the runtime class, not its superclasses, so "error"
            // must be declared directly on it; setAccessible lets a non-public field be read.
            Field fld = returnMono.getClass().getDeclaredField("error");
            fld.setAccessible(true);
            return fld.get(returnMono);

        }
        catch (IllegalAccessException e)
        {
            MuleUtility.logDebug("IllegalAccessException while fetching error information");
        }
        catch (NoSuchFieldException e)
        {
            MuleUtility.logDebug("NoSuchFieldException while fetching error information");
        }
        // Reached after either reflection failure has been logged, which makes the caller store
        // null as the exception.
        return null;
    }
}
