/*
 * Closes the async HTTP frontend transaction when a Mule response is ready to be sent. The
 * invocation object holds the request handler in a configurable field, which is read by
 * reflection. The Mule app data extracted from it is stored in invocationData before the base
 * start trace runs. After the base start trace, a correlation ID header can be written into the
 * response headers, but only when the probe parameters enable it. Status code and reason phrase
 * are read from the same response parameter. At finish, the cached frontend transaction ID is
 * briefly replaced by the Mule frontend ID so the base tracer reports that ID.
 */
package com.ca.apm.agent.extension.mule4.tracer;

import com.ca.apm.agent.extension.mule4.common.data.MuleAppData;
import com.ca.apm.agent.extension.mule4.esb.util.MuleConstants;
import com.ca.apm.agent.extension.mule4.esb.util.MuleUtility;
import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;
import com.ca.apm.agent.extension.mule4.mule.MuleExtractData;
import com.ca.apm.agent.extension.mule4.mule.MuleHttpOperationsDataFetcher;
import com.ca.apm.agent.extension.mule4.mule.MuleKeywords;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncHttpFrontendEndTracer;
import com.wily.introscope.agent.async.AsyncTransactionContext;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

/**
 * Frontend end tracer for Mule HTTP responses. Extracts the Mule application
 * data from the request handler and optionally adds a correlation ID header
 * to the response.
 */
public class MuleHttpRequestAsyncFrontendEndTracer extends AsyncHttpFrontendEndTracer{
	
	private static final String REQUEST_HANDLER_FIELD_NAME = "request_handler_field_name";
	/**
	 * Name of the field on the callback object that holds the request handler. It falls back to a
	 * fixed default when the parameter is unset or empty.
	 */
	private String requestHandlerFieldName;
	private final IModuleFeedbackChannel moduleFeedback;
	/**
	 * Null whenever response correlation headers are disabled, and shouldAddResponseHeader relies
	 * on that.
	 */
	private final String responseCorIdHeaderName;

    private final AsyncVirtualStack asyncStack;

    @Override
    public boolean isNullDataResolver() {
        return true;
    }

    @Override
    public int getHttpStatusCode(InvocationData invocationData) {

        // Parameter 0 is the outbound response, the same object start trace checks for null.
        Object response = invocationData.getInvocationParameterAsObject(0);
        return MuleHttpOperationsDataFetcher.getStatusCodeFromResponse(response);
    }

    @Override
    public String getHttpStatusMessage(InvocationData invocationData) {
        final Object response = invocationData.getInvocationParameterAsObject(0);
        return MuleHttpOperationsDataFetcher.getReasonPhraseFromResponse(response);
    }

    public MuleHttpRequestAsyncFrontendEndTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        moduleFeedback = agent.IAgent_getModuleFeedback();
        requestHandlerFieldName = parameters.get(REQUEST_HANDLER_FIELD_NAME);
		if ((requestHandlerFieldName == null) || requestHandlerFieldName.isEmpty()) {
			requestHandlerFieldName = "val$requestHandler";
		}
		// Registers this feedback channel with the shared ModuleFeedbackHolder.
		ModuleFeedbackHolder.getInstance().ensureModuleFeedbackObject(moduleFeedback);
		responseCorIdHeaderName = readResponseCorIdHeaderName(parameters);
        this.asyncStack = AsyncVirtualStack.getInstance(agent);
    }

	
    /**
     * Update the transaction/aggregation name once the information is available. Transaction 
     * name will be getting updated based on the available data.
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
    	// The callback object whose field holds the request handler.
    	Object httpResponseReadyCallback = invocationData.getInvocationObject();
   	
    	Object response = invocationData.getInvocationParameterAsObject(0);
		
		// A null response skips everything, including the base start trace and the header.
		if (response == null) {
			
			if (moduleFeedback.isDebugEnabled()) {
				this.moduleFeedback.debug(Mule4GatewayConstants.MODULE, "response parameter is NULL, will not process anything");
			}

			return;
		}
     	
    	// Runs first so the app data is already in invocationData while the base start trace runs.
    	extractRequestHandlerData(invocationData, httpResponseReadyCallback);
		
		super.ITracer_startTrace(tracerIndex, invocationData);
        // Runs after the base start trace, so the header is added only once the frontend has been
        // started.
        addCoridHeaderToResponse(response);
    }
    
    
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
    	AsyncTransactionContext.AsyncComponentInvocation frontendInfo = AsyncVirtualStack.getAsyncFrontendInfoFromTransactionCache(invocationData);
        // Keeps the cached ID so it can be restored once the base finish is done.
        String muleTxnTraceId = frontendInfo.transactionId;
        
        // report the Mule frontend transaction ID while the base tracer finishes, then restore it
        frontendInfo.transactionId = this.asyncStack.getComponentDecoratedWithParam(invocationData, MuleConstants.TXNID_FOR_MULE_FRONTEND, "Frontend component");
        
        super.ITracer_finishTrace(tracerIndex, invocationData);
        // Restores the original ID on the shared cache entry so later readers see it unchanged.
        frontendInfo.transactionId = muleTxnTraceId;		
	}
	
	/**
	 * Extract application_name/policy-name that will be available before calling 
	 * HTTP-frontend-start tracer.
	 * @param invocationData - Invocation content
	 * @param httpResponseReadyCallback - object holding the request handler
	 */
		private void extractRequestHandlerData(InvocationData invocationData , Object httpResponseReadyCallback) {
			//Value will contain the request handler 
			//from which we will get application_name/flow_name
			Object httpListener = MuleGatewayReflectionUtil.getObjectFromField(httpResponseReadyCallback, this.requestHandlerFieldName);		
			// If the handler cannot be read, no app data is stored for this invocation.
			if(httpListener == null) {
				
				return;
			}
		
			MuleAppData muleAppData = MuleExtractData.getMuleAppData(httpListener);
			
			if (moduleFeedback.isDebugEnabled()) {
		         moduleFeedback.debug(Mule4GatewayConstants.MODULE, "MuleHttpResponseTracer - " +muleAppData);
		    }
		
			invocationData.put(MuleKeywords.MULE_FLOW_APP_DATA.getName(), muleAppData);
		}
		
		/**
		 * Adds a response header that has the response correlation ID.
		 *
		 * @param response
		 *            Http Response object
		 */
		private void addCoridHeaderToResponse(Object response) {
			
			if (! shouldAddResponseHeader()) {
				
				return;
			}
			
			// The ID is added only when the fetcher returns a header map. A fresh CorrelationId
			// supplies the outgoing value in header form.
			Map<String, String> headers = MuleHttpOperationsDataFetcher.getHeadersFromResponse(response);
				
			if (headers != null) {
				CorrelationId correlationId = new CorrelationId();
				headers.put(this.responseCorIdHeaderName, correlationId.getOutgoingCorrelationIdStrippedForHeader());
			}
		}
	        
	    /**
	     * Reads correlation header config
	     *
	     * @param parameters
	     *            probe configuration parameters
	     * @return correlation header name
	     */
	    private String readResponseCorIdHeaderName(AttributeListing parameters) {
	    	
	        // Example: "true" with no name yields "CorID", while "yes" or an unset value yields
	        // null, which turns the header off.
	        String responseHeader = parameters.get("add_response_cor_id");
	        
	        if (!addResponseHeader(responseHeader)) {
	            return null;
	        }
	        
	        String responseCorIdName = parameters.get("response_cor_id_name");
	        
	        if (responseCorIdName == null || responseCorIdName.isEmpty()) {
	        	responseCorIdName = "CorID";
	        }
	        
	        return responseCorIdName;
	    }

	     private boolean addResponseHeader(String responseHeader) {
	    	 
	        // The trim applies only to the emptiness check. Boolean.parseBoolean itself does not
	        // trim, so " true" parses as false.
	        if (responseHeader == null || responseHeader.trim().isEmpty()) {
	            
	        	return false;
	        }
	        
	        try {
	            
	        	// Boolean.parseBoolean is true only for "true" in any letter case and does not
	        	// throw.
	        	return Boolean.parseBoolean(responseHeader);
	        
	        } catch (RuntimeException e) {	  
	            return false;
	        }
	    }
	     
	     private boolean shouldAddResponseHeader() {
	    	 
	        // A null name means the feature was turned off in readResponseCorIdHeaderName.
	        if (this.responseCorIdHeaderName == null || this.responseCorIdHeaderName.isEmpty()) {
	            return false;
	        }
	        
	        return true;
	    }
	     
	     @Override
	 	 public boolean ITracerFactory_isShutoff() {
	    	
	    	String version = getAgent().IAgent_getIndexedProperties().getProperty(MuleUtility.MULE_VERSION);
	 		
	 		// The tracer stays active only when the base tracer is not shut off and the Mule
	 		// version is either absent or the expected value.
	 		if (!super.ITracerFactory_isShutoff() && (version == null || MuleUtility.MULE_VERSION_VALUE.equals(version))) {
	 			return false;
	 		}
	 		
	 		return true;
	 	}
}
