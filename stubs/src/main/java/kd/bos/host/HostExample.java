/*
 * Host example: stands in for the host platform and plays its part. It loads the plug-in classes
 * named in host-example.properties, calls the start hook, and serves on Jetty:
 * POST /api/<name> to a web-API plug-in (JSON body as a Map, ApiResult as JSON), POST /servlet/<name>
 * to a servlet plug-in with the real request and response, and POST /<controller><mapping> to the
 * OpenAPI controller found by its annotations (CustomApiResult as JSON, byte[] as base64 text).
 * Each request runs with a RequestContext taken from its headers (X-User-Id, X-Org-Id,
 * X-Account-Id, X-Tenant-Id, X-Api3rdApp-Id); absent headers keep the defaults.
 */
package kd.bos.host;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.spi.ICustomApiServlet;

/**
 * Wires each configured route to a servlet whose doPost binds a RequestContext for that one
 * request; the database is loaded before any plug-in class is resolved.
 */
public final class HostExample {

    /**
     * Integral numbers in request bodies become Long and others Double, rather than Gson's default
     * of Double for every number; byte arrays are written as base64 text.
     */
    private static final Gson GSON = new GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .disableHtmlEscaping()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (bytes, type, context) ->
            new JsonPrimitive(Base64.getEncoder().encodeToString(bytes)))
        .create();

    /** What the host does with one request on one path. */
    private interface Route {
        void serve(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }

    /** Loads the plug-ins, runs the start hook and starts serving; tests start it this way too. */
    public static Server start() throws Exception {
        Properties config = new Properties();
        try (InputStream in = HostExample.class.getClassLoader().getResourceAsStream("host-example.properties")) {
            config.load(in);
        }
        HostDb.ensureLoaded();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ServletContextHandler context = new ServletContextHandler();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("api.")) {
                Class<?> type = Class.forName(config.getProperty(key), true, loader);
                // A new plug-in instance is made for each request, so plug-ins keep no state
                // between calls.
                route(context, "/api/" + key.substring(4), (request, response) -> answer(response,
                    ((IBillWebApiPlugin) type.getDeclaredConstructor().newInstance()).doCustomService(body(request))));
            } else if (key.startsWith("servlet.")) {
                Class<?> type = Class.forName(config.getProperty(key), true, loader);
                route(context, "/servlet/" + key.substring(8), (request, response) ->
                    ((ICustomApiServlet) type.getDeclaredConstructor().newInstance()).doAction(request, response));
            }
        }
        Object controller = Class.forName(config.getProperty("controller"), true, loader).getDeclaredConstructor().newInstance();
        String prefix = "/" + controller.getClass().getAnnotation(ApiController.class).value();
        for (Method method : controller.getClass().getMethods()) {
            ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
            if (mapping != null) {
                route(context, prefix + mapping.value(), (request, response) ->
                    answer(response, method.invoke(controller, arguments(method, body(request)))));
            }
        }
        // the start hook runs after the plug-in classes are loaded, so its settings are the last word
        String[] hook = config.getProperty("startHook").split("#");
        Class.forName(hook[0], true, loader).getMethod(hook[1]).invoke(null);

        String address = config.getProperty("address");
        int port = Integer.parseInt(Registry.setting(config.getProperty("port")));
        Server server = new Server(new InetSocketAddress(address, port));
        server.setHandler(context);
        server.start();
        System.out.println("host example started on http://" + address + ":" + port);
        return server;
    }

    private static void route(ServletContextHandler context, String path, Route route) {
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
                RequestContext.set(requestContext(request));
                try {
                    route.serve(request, response);
                } catch (Exception e) {
                    throw new ServletException(e);
                } finally {
                    // Clearing the context in finally keeps a reused Jetty thread from carrying
                    // one request's user into the next.
                    RequestContext.set(null);
                }
            }
        }), path);
    }

    private static RequestContext requestContext(HttpServletRequest request) {
        RequestContext requestContext = new RequestContext();
        if (request.getHeader("X-User-Id") != null) {
            requestContext.setCurrUserId(Long.parseLong(request.getHeader("X-User-Id")));
        }
        if (request.getHeader("X-Org-Id") != null) {
            requestContext.setOrgId(Long.parseLong(request.getHeader("X-Org-Id")));
        }
        if (request.getHeader("X-Account-Id") != null) {
            requestContext.setAccountId(request.getHeader("X-Account-Id"));
        }
        if (request.getHeader("X-Tenant-Id") != null) {
            requestContext.setTenantId(request.getHeader("X-Tenant-Id"));
        }
        if (request.getHeader("X-Api3rdApp-Id") != null) {
            requestContext.setApi3rdAppId(request.getHeader("X-Api3rdApp-Id"));
        }
        return requestContext;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpServletRequest request) throws Exception {
        Map<String, Object> body = GSON.fromJson(request.getReader(), Map.class);
        // An empty body parses to null, so handlers get an empty map instead.
        return body == null ? new HashMap<>() : body;
    }

    private static Object[] arguments(Method method, Map<String, Object> body) {
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] arguments = new Object[annotations.length];
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof ApiRequestBody) {
                    // Parameters without ApiRequestBody stay null.
                    arguments[i] = body;
                }
            }
        }
        return arguments;
    }

    private static void answer(HttpServletResponse response, Object result) throws Exception {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(GSON.toJson(result));
    }
}
