package com.ca.apm.agent.extension.mule4.example;

import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.providers.grizzly.GrizzlyResponseStatus;
import com.wily.introscope.agent.Agent;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.http.HttpCodecFilter;
import org.glassfish.grizzly.http.HttpServerFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOConnection;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.http.Protocol;
import org.mule.runtime.container.internal.ClasspathModuleDiscoverer;
import org.mule.runtime.container.internal.MuleClassLoaderLookupPolicy;
import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.core.internal.execution.FlowProcessMediator;
import org.mule.runtime.core.internal.execution.MessageProcessContext;
import org.mule.runtime.core.internal.execution.ModuleFlowProcessingTemplate;
import org.mule.runtime.module.artifact.api.classloader.MuleApplicationClassLoader;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.extension.internal.runtime.execution.ReflectiveMethodComponentExecutor;
import org.mule.service.http.api.domain.message.response.DefaultHttpResponse;
import org.mule.service.http.api.domain.request.HttpRequestContext;
import org.mule.service.http.impl.service.client.ResponseAsyncHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One Mule application as the Mule runtime would run it: its class loaders and the calls that Mule makes
 * on the traced methods, each run through the agent with the tracers that the directives name.
 */
public class MuleApp {
    private static final String POLICY_TEMPLATE = "com.mulesoft.anypoint.policy.template:";
    private static final String POLICIES_PACKAGE = "com.mulesoft.extension.policies";

    private final Agent agent;
    private final Map<String, ITracer> tracers;
    private final MuleApplicationClassLoader appClassLoader;
    private final MuleArtifactClassLoader httpServiceClassLoader;
    private final String appArtifactId;
    private final Object httpListener;
    private Connection connection;
    private SocketChannel client;

    public MuleApp(Agent agent, Map<String, ITracer> tracers, String name) throws Exception {
        this.agent = agent;
        this.tracers = tracers;
        URL classes = MuleApp.class.getProtectionDomain().getCodeSource().getLocation();
        URL httpClient = Request.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader container = MuleApp.class.getClassLoader();
        appArtifactId = "domain/default/app/" + name;
        appClassLoader = new MuleApplicationClassLoader(appArtifactId, new URL[] {classes}, container,
                "com.ca.apm.agent.extension.mule4.example.app");
        MuleArtifactClassLoader httpConnectorClassLoader = new MuleArtifactClassLoader(appArtifactId + "/plugin/mule-http-connector",
                new URL[] {classes}, appClassLoader, "org.mule.extension.http");
        httpServiceClassLoader = new MuleArtifactClassLoader("service/mule-service-http",
                new URL[] {classes, httpClient}, container, "org.mule.service.http.impl.service.server.grizzly",
                "com.ning.http.client.providers.grizzly");
        httpListener = create(httpConnectorClassLoader, "org.mule.extension.http.internal.listener.HttpListener", "/");
    }

    /** Runs the directives' tracers on one call of a traced method. */
    public Agent.Trace run(InvocationData call, Callable<?> method, String... directives) {
        ITracer[] chosen = new ITracer[directives.length];
        for (int i = 0; i < directives.length; i++) {
            chosen[i] = tracers.get(directives[i]);
        }
        Agent.Trace trace = agent.invoke(call, method, chosen);
        if (!trace.components.isEmpty() || !trace.parameters.isEmpty()) {
            System.out.println("[trace] " + Arrays.toString(directives) + " " + trace);
        }
        return trace;
    }

    // ---- flows

    /**
     * Mule processes one message of this application: the flow start, the flow's processors, the flow end.
     * Answers the flow start's call.
     */
    public InvocationData flow(Runnable processors) {
        ModuleFlowProcessingTemplate template = new ModuleFlowProcessingTemplate();
        MessageProcessContext context = new MessageProcessContext(appClassLoader);
        FlowProcessMediator mediator = new FlowProcessMediator();
        InvocationData start = new InvocationData(mediator, template, context);
        run(start, () -> {
            mediator.process(template, context, processors);
            return null;
        }, "FlowStart");
        run(new InvocationData(template), null, "FlowEnd");
        return start;
    }

    /** Runs a component's method through Mule's reflective executor. */
    public Agent.Trace execute(String componentClass, String methodName) throws Exception {
        Object component = appClassLoader.loadClass(componentClass).getConstructor().newInstance();
        ReflectiveMethodComponentExecutor executor =
                new ReflectiveMethodComponentExecutor(component.getClass().getMethod(methodName));
        return run(new InvocationData(executor, component), () -> executor.execute(component), "Executor");
    }

    /** Runs the listener's own method through Mule's reflective executor. */
    public Agent.Trace executeListener() throws Exception {
        ReflectiveMethodComponentExecutor executor =
                new ReflectiveMethodComponentExecutor(httpListener.getClass().getMethod("getPath"));
        return run(new InvocationData(executor, httpListener), () -> executor.execute(httpListener), "Executor");
    }

    /** Runs a processor method ({@code processorMethod} called on {@code processor} with the event). */
    public Agent.Trace process(Object processor, String processorMethod, Object event,
            String... directives) {
        return run(new InvocationData(processor, event), () -> invokeMethod(processor, processorMethod, event == null ? new Object[0] : new Object[] {event}), directives);
    }

    // ---- the container

    /** Mule starts: its container class loader is the thread's context class loader. */
    public Agent.Trace boot(ClassLoader containerClassLoader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(containerClassLoader);
        try {
            return run(new InvocationData(containerClassLoader), null, "Bootstrap");
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** An artifact class loader asks the lookup policy how to find the classes of a package. */
    public Object lookup(MuleClassLoaderLookupPolicy lookupPolicy, String packageName) {
        run(new InvocationData(lookupPolicy, packageName), () -> lookupPolicy.getPackageLookupStrategy(packageName), "LookupPolicyUpdate");
        return lookupPolicy.getPackageLookupStrategy(packageName);
    }

    /** The container discovers its modules. */
    public List<MuleModule> discoverModules(ClasspathModuleDiscoverer discoverer) {
        InvocationData call = new InvocationData(discoverer);
        run(call, () -> discoverer.discover(), "ModulePathUpdate");
        return (List<MuleModule>) call.getInvocationReturnValueAsObject();
    }

    // ---- HTTP

    /** A request as Grizzly's HTTP server filter parses it: "name: value" headers; the URI may carry a query. */
    public FilterChainContext receive(String method, String uri, String... headers) throws Exception {
        Method create = Class.forName("org.glassfish.grizzly.http.HttpServerFilter$ServerHttpRequestImpl").getMethod("create");
        create.setAccessible(true);
        HttpRequestPacket request = (HttpRequestPacket) create.invoke(null);
        Method initialize = request.getClass().getMethod("initialize", Connection.class, HttpCodecFilter.class,
                int.class, int.class, int.class);
        initialize.setAccessible(true);
        initialize.invoke(request, connection(), new HttpServerFilter(), 0, 8192, 100);
        int query = uri.indexOf('?');
        request.setMethod(method);
        request.setRequestURI(query < 0 ? uri : uri.substring(0, query));
        if (query >= 0) {
            request.setQueryString(uri.substring(query + 1));
        }
        request.setProtocol(Protocol.HTTP_1_1);
        request.addHeader("Host", "localhost:8081");
        for (String header : headers) {
            request.addHeader(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
        }
        FilterChainContext context = new FilterChainContext();
        context.setMessage(HttpContent.builder(request).build());
        return context;
    }

    /** The connection on which the listener receives its requests: a real one, on the loopback address. */
    private Connection connection() throws Exception {
        if (connection == null) {
            ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
            client = SocketChannel.open(server.getLocalAddress());
            TCPNIOConnection accepted = new TCPNIOConnection(TCPNIOTransportBuilder.newInstance().build(), server.accept());
            Method resetProperties = TCPNIOConnection.class.getDeclaredMethod("resetProperties");
            resetProperties.setAccessible(true);
            resetProperties.invoke(accepted);
            connection = accepted;
        }
        return connection;
    }

    /** Mule's HTTP service reads the request from Grizzly (the Grizzly correlation tracer runs here). */
    public HttpRequestContext dispatch(FilterChainContext grizzlyContext) throws Exception {
        Object filter = create(httpServiceClassLoader,
                "org.mule.service.http.impl.service.server.grizzly.GrizzlyRequestDispatcherFilter");
        InvocationData call = new InvocationData(filter, grizzlyContext);
        run(call, () -> invokeMethod(filter, "handleRead", grizzlyContext), "GrizzlyRequestCorrelation");
        return (HttpRequestContext) call.getInvocationReturnValueAsObject();
    }

    /** The application's listener receives the request. */
    public Agent.Trace listen(HttpRequestContext requestContext, String... directives) {
        return run(new InvocationData(httpListener, requestContext), null, directives);
    }

    /** The flow's response to the request is ready. */
    public DefaultHttpResponse respond(HttpRequestContext requestContext, int status, String reason,
            String... directives) throws Exception {
        Object callback = create(httpServiceClassLoader,
                "org.mule.service.http.impl.service.server.grizzly.HttpResponseReadyCallback", httpListener,
                requestContext.getRequest());
        DefaultHttpResponse response = status == 0 ? null : new DefaultHttpResponse(status, reason);
        run(new InvocationData(callback, response), null, directives);
        return response;
    }

    /** The application calls out over HTTP and receives the response's status. */
    public Request callBackend(String method, String url, int status, String reason) throws Exception {
        Request request = new RequestBuilder(method).setUrl(url).build();
        run(new InvocationData(null, request), null, "BackendStart", "CalledBackendUrl");
        ResponseAsyncHandler handler = new ResponseAsyncHandler();
        HttpRequestPacket sent = HttpRequestPacket.builder().method(method).uri(request.getUri().getPath()).build();
        handler.onStatusReceived(new GrizzlyResponseStatus(
                HttpResponsePacket.builder(sent).status(status).reasonPhrase(reason).build(), request.getUri(), null));
        run(new InvocationData(handler), null, "BackendEnd");
        return request;
    }

    /** The HTTP client's codec filter ({@code filterClass}, of Mule's HTTP service) parses a response. */
    public Agent.Trace clientResponse(String filterClass, String requestCorId) throws Exception {
        Class<?> clazz = httpServiceClassLoader.loadClass(filterClass);
        Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        Object filter = constructor.getParameterTypes().length == 0 ? constructor.newInstance()
                : constructor.newInstance(null, 8192);
        HttpRequestPacket sent = HttpRequestPacket.builder().method("GET").uri("/").header("CorID", requestCorId).build();
        HttpResponsePacket response = HttpResponsePacket.builder(sent).status(200).build();
        return run(new InvocationData(filter, new FilterChainContext(), response), null, "CodecFilterCorrelation");
    }

    // ---- API gateway

    /** An object of a policy applied to this application, loaded by the policy's class loader. */
    public Object policyObject(String policyTemplate, String className, Object... arguments) throws Exception {
        URL classes = MuleApp.class.getProtectionDomain().getCodeSource().getLocation();
        MuleArtifactClassLoader policyClassLoader = new MuleArtifactClassLoader(
                appArtifactId + "/policy/" + POLICY_TEMPLATE + policyTemplate, new URL[] {classes}, appClassLoader,
                POLICIES_PACKAGE);
        return create(policyClassLoader, POLICIES_PACKAGE + "." + className, arguments);
    }

    public static Object create(ClassLoader loader, String className, Object... arguments) throws Exception {
        for (Constructor<?> constructor : loader.loadClass(className).getConstructors()) {
            if (constructor.getParameterTypes().length == arguments.length) {
                return constructor.newInstance(arguments);
            }
        }
        throw new NoSuchMethodException(className + " with " + Arrays.toString(arguments));
    }

    public static Object invokeMethod(Object target, String methodName, Object... arguments) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == arguments.length) {
                return method.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(methodName);
    }
}
