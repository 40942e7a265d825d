/*
 * Embeds an HTTP/HTTPS server that finds handler classes through annotations, builds a routing
 * table from them and calls the matching handler method by reflection for each request. Starting a
 * server first calls prepare, which gets a fresh error handler and, only the first time, builds
 * the routes from listClasses and then calls beforeOpen. Each started server then gets its own
 * thread pool and contexts through defineRoutes. A request route is resolved by getEndpoint, which
 * strips addrBase, tries an exact match and then walks a segment tree with "?" wildcards, and
 * finally checks the session. runHandler then creates a new handler instance, converts path
 * parameters, invokes the method and turns exceptions into responses. A second, independent cache
 * keeps SQL action code under MD5 hashes of file and scope keys.
 */
package eu.prideno.wwwsrv;

import com.google.gson.Gson;

import eu.prideno.common.files.StreamUtils;
import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;
import eu.prideno.common.net.SSLContext;
import eu.prideno.common.sdb.DatabaseConnection;
import eu.prideno.common.utils.StringUtils;
import eu.prideno.utils.GsonUtils;
import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Data;
import eu.prideno.wwwsrv.annotations.FlatTimeout;
import eu.prideno.wwwsrv.annotations.Fragment;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.JsonErrors;
import eu.prideno.wwwsrv.annotations.RedirectWhenNoSession;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.annotations.SessionRequired;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the handler classes, the error handler, the exchange factory and the context
 * registration. All state below is shared by every server started from one instance.
 */
public abstract class BaseWebServer {
    
    /**
     * Passed to each server created by internalStartHttpOrHttps; setRequestFilter refuses changes
     * once prepare has run.
     */
    protected RequestFilter requestFilter;     
    /**
     * Called once per started server with a callback that creates each handler's context on that
     * server and binds the handler to this instance.
     */
    protected abstract void defineRoutes(AddContext add);
    /**
     * Called on every prepare, even after the routes are built, so each start replaces the
     * errorHandler field with a new object.
     */
    protected abstract ErrorHandlerIntf defineErrorHandler();
    /**
     * Hook that runs once, after the route list is built and before the first server is created.
     */
    protected void beforeOpen() {
    }

    protected abstract BaseHttpExchange createHttpExchange(Socket socket);

    /**
     * Random per instance by default; setCacheCrumb replaces it with an empty string or a
     * "__value__" form.
     */
    protected String cacheCrumb = UUID.randomUUID().toString();
    /**
     * Stays null until setDefaultDb is called, and getDB returns it as is.
     */
    DatabaseConnection defaultDb = null;

    /**
     * Set in prepare and used by runHandler for errors of endpoints not marked with JsonErrors.
     */
    ErrorHandlerIntf errorHandler;

    public ErrorHandlerIntf getErrorHandlerIntf() { return errorHandler; }

    /**
     * Every server created by internalStartHttpOrHttps is appended here.
     */
    List<Server> httpList = new ArrayList();

    /**
     * Both maps hold the same CachedAction objects, one indexed by the "file::scope" key and one
     * by the MD5 of that key, each compared case-insensitively.
     */
    TreeMap<String, CachedAction> sqlActionCacheByKey = new TreeMap<>(String::compareToIgnoreCase);
    TreeMap<String, CachedAction> sqlActionCacheByHash = new TreeMap<>(String::compareToIgnoreCase);

    /**
     * Returns the "~/__saction/<hash>" URL for a file and scope. Outside design mode the first
     * stored code for a key is kept and later calls only reuse its hash. In design mode every call
     * builds a new entry that replaces the old one in both maps. For example, file "a.gx" and
     * scope "s1" give the key "a.gx::s1".
     */
    String storeSqlAction(String currentFile, StringList code, StringList message, String scope) {
        String key = currentFile + "::" + scope;
        String hash;
        if (sqlActionCacheByKey.containsKey(key) && !designMode) { 
            hash = sqlActionCacheByKey.get(key).getHash();
        } else {
            CachedAction action = new CachedAction();
            action.setMessage(message);
            action.setPath(currentFile);
            action.setScope(scope);
            action.setCode(code);
            action.setKey(key);
            // The hash depends only on the key, not on the code or message, so a rebuilt entry
            // keeps the same URL.
            hash = StringUtils.calculateMD5(key);
            action.setHash(hash);
            sqlActionCacheByKey.put(key, action);
            sqlActionCacheByHash.put(hash, action); 
        }
        return "~/__saction/" + hash;
    }

    /**
     * Returns null for a hash that was never stored.
     */
    CachedAction getCachedAction(String hash) { return sqlActionCacheByHash.get(hash); }

    /**
     * Relative to addrBase; with addrBase "/", getDefaultLoginPage yields "/public/Login.gx".
     */
    String defaultLoginPage = "public/Login.gx";
    boolean loggingRequests = false;    
    
    boolean redirectingHtmlToGx = true;
    
    String getDefaultLoginPage() { return getAddrBase() + defaultLoginPage; }

    public boolean isRedirectingHtmlToGx() { return redirectingHtmlToGx; }
    public void setRedirectingHtmlToGx(boolean redirectingHtmlToGx) { this.redirectingHtmlToGx = redirectingHtmlToGx; }
    
    public void setDefaultLoginPage(String defaultLoginPage) { this.defaultLoginPage = defaultLoginPage;  }
    public boolean isLoggingRequests() { return loggingRequests; }
    public void setLoggingRequests(boolean loggingRequests) { this.loggingRequests = loggingRequests; }
    
    /**
     * Fills the repository with (scope, handler class) pairs that createRouteList iterates; an
     * exception here aborts route building and so the start.
     */
    protected abstract void listClasses(HandlerClassRepository rep) throws Exception;  
    
    /**
     * One "/"-separated segment of a route; isParameter marks a "{name}" segment, and name is
     * stored without the braces.
     */
    class RouteElement {
        String name;
        boolean isParameter;
    }

    /**
     * Everything resolved at startup for one annotated handler method, so requests need no further
     * reflection lookups.
     */
    class CallEndpoint {

        Class<? extends BaseCodeHandler> handlerClass;
        Method method;
        HandlerType type;
        String route;
        /**
         * Zero means no flat timeout is applied when the call fails.
         */
        int flatTimeoutMs = 0;
        /**
         * Cached so path parameters can be matched to the trailing method parameters.
         */
        Class<?>[] methodParamTypes;
        String redirectWithoutSession;        
        Class<? extends BaseSession> sessionRequired;
        boolean throwsJsonErrors;
        /**
         * apiRequestClass is null when the JSON method takes no body parameter; apiResponseClass
         * is null for a void method.
         */
        Class apiRequestClass;
        Class apiResponseClass;
        int parameterCount;
        ArrayList<RouteElement> routeElements = new ArrayList();
        /**
         * The declared no-argument constructor, made accessible once so each request can
         * instantiate the handler directly.
         */
        private final Constructor<? extends BaseCodeHandler> handlerClassConstructor;

        /**
         * Throws RuntimeException when the class is null or has no declared no-argument
         * constructor. parse runs last because it needs route to be set.
         */
        public CallEndpoint(Class<? extends BaseCodeHandler> handlerClass, HandlerType type, String route) {
            if (handlerClass == null) throw new RuntimeException("Handler class must not be null");
            try {
                this.handlerClass = handlerClass;
                this.handlerClassConstructor = handlerClass.getDeclaredConstructor();
                this.handlerClassConstructor.setAccessible(true);
                this.type = type;
                this.route = route;
                this.parse();
            } catch(NoSuchMethodException | SecurityException ex) {
                throw new RuntimeException("Error while preparing handler class " + handlerClass.getName(), ex);
            }
        }

        private void parse() {
            parameterCount = 0;
            // For example, "users/{id}/edit" gives the elements "users", "{id}" and "edit", with
            // parameterCount 1. A leading "/" would add an empty literal first element.
            String[] elements = route.split("/");
            for (String element : elements) {
                RouteElement re = new RouteElement();
                // "{}" counts as a parameter with an empty name.
                re.isParameter = element.startsWith("{") && element.endsWith("}");
                re.name = re.isParameter ? element.substring(1, element.length() - 1) : element;
                routeElements.add(re);
                if (re.isParameter) {
                    parameterCount++;
                }
            }
        }
    }

    /**
     * Node of a segment tree for routes with parameters. Children are keyed by a literal segment,
     * compared case-insensitively, or by "?" for any parameter. The map is created only when the
     * first child is added, and endpoint is set on the node where a route ends.
     */
    class RouteTreeNode {

        CallEndpoint endpoint = null;
        TreeMap<String, RouteTreeNode> children = null;
    }

    /**
     * Root of the tree; it holds only routes with at least one parameter.
     */
    RouteTreeNode baseParameterizedRouteNode = new RouteTreeNode();

    /**
     * Routes without parameters, matched exactly and case-insensitively before the tree is tried.
     */
    TreeMap<String, CallEndpoint> simpleRoutes = new TreeMap<>(String::compareToIgnoreCase);

    /**
     * True only when setDesignMode(true) was called and a "src" directory exists in the working
     * directory.
     */
    boolean designMode = false;  
    /**
     * Stripped from incoming routes in getEndpoint and substituted for "~/" in redirect locations.
     */
    String addrBase = "/";

    public String getAddrBase() { return addrBase; }
    public void setAddrBase(String addrBase) { this.addrBase = addrBase; }    

    public DatabaseConnection getDB() { return defaultDb; }
    public void setDefaultDb(DatabaseConnection defaultDb) { this.defaultDb = defaultDb; }    
    
    /**
     * Only simpleRoutes is cleared here, and the parameter tree keeps its nodes, so this relies on
     * prepare running it once. Any exception is logged and rethrown as a RuntimeException, which
     * stops the server start.
     */
    private void createRouteList() {
        simpleRoutes.clear();
        try {
            HandlerClassRepository rep = new HandlerClassRepository();
            listClasses(rep);
            // A class without @Route is skipped with a warning, so none of its methods become
            // reachable.
            rep.forEach((scope, handlerClass) -> {
                Route routeAnnotation = handlerClass.getAnnotation(Route.class);
                if (routeAnnotation == null) {
                    Log.warning("Handler " + handlerClass.getCanonicalName() + " skipped due to lack of the Route annotation");
                    return;
                }
                String baseRoute = routeAnnotation.value();

                // The session and redirect settings are read at class level and copied into every
                // endpoint of the class.
                SessionRequired sessionRequiredAnnotation = handlerClass.getAnnotation(SessionRequired.class);
                Class<? extends BaseSession> sessionRequired;
                if (sessionRequiredAnnotation != null) {
                    sessionRequired = sessionRequiredAnnotation.value();
                } else {
                    sessionRequired = null;
                }

                RedirectWhenNoSession redirectWithoutSessionAnnotation = handlerClass.getAnnotation(RedirectWhenNoSession.class);
                String redirectWithoutSession;
                if (redirectWithoutSessionAnnotation != null) {
                    redirectWithoutSession = redirectWithoutSessionAnnotation.value();
                } else {
                    redirectWithoutSession = null;
                }

                // JSON error replies apply to the whole class here; a method can also opt in on
                // its own further below.
                boolean throwsJsonErrors = handlerClass.isAnnotationPresent(JsonErrors.class);

                // getMethods returns only public methods, including inherited ones.
                for (Method method : handlerClass.getMethods()) {
                    HandlerType handlerType = null;
                    String declaredPath = "";
                    Action actionAnnotation = method.getAnnotation(Action.class);
                    JsonApiCall jsonApiAnnotation = method.getAnnotation(JsonApiCall.class);
                    Data dataAnnotation = method.getAnnotation(Data.class);
                    Fragment fragmentAnnotation = method.getAnnotation(Fragment.class);

                    // When a method carries several of these annotations, the order Action,
                    // JsonApiCall, Data, Fragment decides the handler type.
                    if (actionAnnotation != null) {
                        handlerType = HandlerType.ActionHandler;
                        declaredPath = actionAnnotation.value();
                    } else if (jsonApiAnnotation != null) {
                        handlerType = HandlerType.JsonApiHandler;
                        declaredPath = jsonApiAnnotation.value();
                    } else if (dataAnnotation != null) {
                        handlerType = HandlerType.DataHandler;
                        declaredPath = dataAnnotation.value();
                    } else if (fragmentAnnotation != null) {
                        handlerType = HandlerType.FragmentHandler;
                        declaredPath = fragmentAnnotation.value();
                    }                    
                    if (handlerType != null) {
                        method.setAccessible(true);

                        String methodName = method.getName();
                        // An empty annotation value makes the method name the last route part,
                        // which RouteUtils.join combines with the scope and the class route.
                        if (declaredPath == null || declaredPath.isEmpty()) {
                            declaredPath = methodName;
                        }

                        String route = RouteUtils.join(scope, baseRoute, declaredPath);
                        CallEndpoint endpoint = new CallEndpoint(handlerClass, handlerType, route);

                        int parameterCount = endpoint.parameterCount;
                        // Signature mismatches are only logged, and the endpoint is still
                        // registered. A JSON method may take one body parameter plus the route
                        // parameters, a fragment method takes a StringList first plus the route
                        // parameters and returns void, and any other type takes exactly the route
                        // parameters and returns void.
                        switch (handlerType) {
                            case JsonApiHandler:
                                if (method.getParameterCount() > 1 + parameterCount) {
                                    Log.error("Method for json handler \"" + route + "\" is expected to have none or one Request parameter and " + parameterCount + " route parameters");
                                }
                                break;
                            case FragmentHandler:
                                if (method.getParameterCount() != 1 + parameterCount || method.getParameterTypes()[0] != StringList.class) {
                                    Log.error("Method for fragment handler \"" + route + "\" is expected to have one StringList parameter and " + parameterCount + " route parameters");
                                } else if (method.getReturnType() != void.class) {
                                    Log.error("Method for fragment handler \"" + route + "\" is not expected to return a value");
                                }
                                break;
                            default:
                                if (method.getParameterCount() != parameterCount) {
                                    Log.error("Method for handler \"" + route + "\" is expected to have " + parameterCount + " route parameters");
                                } else if (handlerType != HandlerType.JsonApiHandler && method.getReturnType() != void.class) {
                                    Log.error("Method for handler \"" + route + "\" is not expected to return a value");
                                }
                                break;
                        }
                        endpoint.method = method;
                        FlatTimeout flatTimeoutAnnotation = method.getAnnotation(FlatTimeout.class);
                        if (flatTimeoutAnnotation != null) {
                            endpoint.flatTimeoutMs = flatTimeoutAnnotation.value();
                        }
                        endpoint.methodParamTypes = method.getParameterTypes();
                        endpoint.sessionRequired = sessionRequired;
                        // JSON error replies apply when either the class or the method carries
                        // JsonErrors.
                        endpoint.throwsJsonErrors = throwsJsonErrors || method.isAnnotationPresent(JsonErrors.class);
                        endpoint.redirectWithoutSession = redirectWithoutSession;
                        if (handlerType == HandlerType.JsonApiHandler) {
                            endpoint.apiRequestClass = null;
                            // Exactly one parameter beyond the route parameters is taken to be the
                            // request body, and it must come first.
                            if (method.getParameterCount() == endpoint.parameterCount + 1) {
                                endpoint.apiRequestClass = method.getParameterTypes()[0];
                            }
                            endpoint.apiResponseClass = method.getReturnType();
                            if (endpoint.apiResponseClass == void.class) { endpoint.apiResponseClass = null; }
                        }
                        // A later endpoint with the same route replaces the earlier one in the
                        // exact map.
                        if (parameterCount == 0) {
                            simpleRoutes.put(route, endpoint);
                        } else {
                            // Walks the tree and creates missing nodes. For example,
                            // "users/{id}/edit" becomes root → "users" → "?" → "edit". Because
                            // every parameter shares the "?" key, "a/{x}" and "a/{y}" end at the
                            // same node, and the last one registered wins.
                            RouteTreeNode node = baseParameterizedRouteNode;
                            RouteTreeNode child = baseParameterizedRouteNode;
                            for (RouteElement routeElement : endpoint.routeElements) {
                                if (node.children == null) { node.children = new TreeMap<>(String::compareToIgnoreCase); }
                                String key = routeElement.isParameter ? "?" : routeElement.name;
                                child = node.children.get(key);
                                if (child == null) {
                                    child = new RouteTreeNode();
                                    node.children.put(key, child);
                                }
                                node = child;
                            }                            
                            node.endpoint = endpoint;
                        }                      
                    }
                }
            });
        } catch (Exception ex) {
            Log.error(ex);
            throw new RuntimeException("Route list not built", ex);
        }
    }

    /**
     * Prints each path that ends at an endpoint, showing parameter segments as "?". Children of
     * the root are printed without a leading slash, and deeper levels are joined with "/".
     */
    void showRoute(RouteTreeNode node, String path) {
        if (node.endpoint != null) {
            System.out.println("  " + path);
        }
        if (node.children != null) {
            node.children.forEach((name, child) -> {
                showRoute(child, (node == baseParameterizedRouteNode ? "" : (path + "/")) + name);
            });
        }
    }

        /**
         * Must be called before the first server is started; after prepare it throws.
         */
        public void setRequestFilter(RequestFilter requestFilter) {
        if (prepared) { throw new RuntimeException("Can't set up the request filter. The server is already started..."); }
        this.requestFilter = requestFilter;
    }
    boolean prepared = false;

    /**
     * The error handler is recreated on every call, before the prepared check, while the route
     * list and beforeOpen run only on the first call.
     */
    private void prepare() {
        errorHandler = defineErrorHandler();
        errorHandler.setServer(this);

        if (prepared) {
            return;
        }
        prepared = true;
        createRouteList();
        beforeOpen();
    }

    public void startHttp(int port) throws IOException {
        startHttp(new InetSocketAddress(port));
    }
    
    public void startHttp(InetSocketAddress address) throws IOException {
        Server srv = internalStartHttpOrHttps(false, address, null);
        srv.start();
    }

    /**
     * Each server gets its own fixed pool of 16 threads and is kept in httpList. The contexts are
     * added by defineRoutes before the caller starts the server.
     */
    private Server internalStartHttpOrHttps(boolean https, InetSocketAddress address, SSLContext sslc) throws IOException {
        prepare();
        Server http;
        if (https) {
            http = new HttpsServer(sslc, this, address, requestFilter, Executors.newFixedThreadPool(16));
        } else {
            http = new HttpServer(this, address, requestFilter, Executors.newFixedThreadPool(16));
        }
        httpList.add(http);

        // Registers the handler under its own context path on this server and binds it to this
        // instance. Because defineRoutes runs for every started server, each server gets all the
        // contexts.
        AddContext ac = (handler) -> {
            http.createContext(handler.getHttpContext(), handler);
            handler.setServer(this);
        };
        defineRoutes(ac);
        
        // Every "/" is removed from the address text before it is logged; the escape sequences
        // around it colour it magenta in ANSI terminals.
        String addressToDisplay = address.toString().replace("/", "");
        Log.info((https ? "Secure web server" : "Web server") + " " + this.getClass().getName() + " listening on \u001B[35m" + addressToDisplay + "\u001B[0m");

        return http;
    }
    
    public void startHttps(int port, SSLContext sslc) throws IOException {
        startHttps(new InetSocketAddress(port), sslc);
    }
    
    public void startHttps(InetSocketAddress address, SSLContext sslc) throws IOException {
        Server srv = internalStartHttpOrHttps(true, address, sslc);
        srv.start();
    }

    public void startHttps(int port) throws IOException {
        startHttps(new InetSocketAddress(port), null);
    }    

    public void startHttps(InetSocketAddress address) throws IOException {
        startHttps(address, null);
    }

    // Options

    public void setDesignMode(boolean designMode) {
        // Design mode is silently kept off when no "src" directory exists relative to the working
        // directory.
        File srcDir = new File("src");
        this.designMode = designMode && srcDir.exists() && srcDir.isDirectory(); 
    }

    public String getCacheCrumb() { return cacheCrumb; }

    /**
     * Null or empty gives an empty crumb; for example, "v2" becomes "__v2__".
     */
    public void setCacheCrumb(String cacheCrumb) {
        if (cacheCrumb == null || cacheCrumb.isEmpty()) {
            this.cacheCrumb = "";
        } else {
            this.cacheCrumb = "__" + cacheCrumb + "__";
        }
    }
           
    /**
     * Lookup failures are not caught here, so an ErrorResult from getEndpoint (404, 302, 403)
     * reaches the caller. A resolved endpoint of another type throws RuntimeException, and output
     * is handed to the method as its first argument.
     */
    void runFragmentHandler(String route, BaseHttpExchange bhe, BaseSession session, DataValues data, StringList output) {
        var coe = getEndpoint(route, bhe, session);
        if (coe.ce.type != HandlerType.FragmentHandler) {
            throw new RuntimeException("The \"" + coe.ce.route + "\" handler is not a fragment handler");
        }
        runHandler(route, coe, bhe, session, data, output);
    }

    /**
     * Same resolution as for fragments; the data values reach the handler through init, and no
     * output list is passed.
     */
    void runDataHandler(String route, BaseHttpExchange bhe, BaseSession session, DataValues data) {
        var coe = getEndpoint(route, bhe, session);
        if (coe.ce.type != HandlerType.DataHandler) {
            throw new RuntimeException("The \"" + coe.ce.route + "\" handler is not a data handler");
        }
        runHandler(route, coe, bhe, session, data, null);
    }

    /**
     * Here lookup errors become the response itself, using the ErrorResult code and status, and a
     * failure to send is ignored. Both action and JSON API endpoints are accepted.
     */
    void runActionHandler(String route, BaseHttpExchange bhe, BaseSession session) {
        CallOfEndpoint coe;
        
        try {
            coe = getEndpoint(route, bhe, session);    
        } catch (ErrorResult er) {
            try {
                bhe.sendResponse(er.getCode(), er.getStatus());
            } catch (IOException ex) {}
            return;
        }
        switch(coe.ce.type) {
            case ActionHandler:
            case JsonApiHandler:
                runHandler(route, coe, bhe, session, null, null);   
                break;
            default:
                throw new RuntimeException("The \"" + coe.ce.route + "\" handler is not an action handler");                
        }
    }

    private static final Gson GSON = GsonUtils.newGson(true);
    
    /**
     * Works in two phases. On the calling thread a new handler instance is created, initialised
     * and authenticated, and beforeRequest runs; an authenticate result of false answers 401, and
     * a preparation failure answers with its ErrorResult or with 500. The method call, error
     * mapping and connection cleanup then run inside executeOnRunner.
     */
    private void runHandler(String route, CallOfEndpoint coe, BaseHttpExchange he, BaseSession session, DataValues data, StringList output) {
        var ce = coe.ce;

        BaseCodeHandler handler;
        try {
            handler = ce.handlerClassConstructor.newInstance();
            handler.init(route, data, he, this, session);
            if (!handler.authenticate()) {
                he.sendResponse(401, "Authentication required");
                Log.info("Rejecting unauthorized request to \"" + route + "\" handler " + handler.getClass().getCanonicalName());
                return;
            }
            handler.beforeRequest();
        } catch (ErrorResult er) {
            try {
                he.sendResponse(er.getCode(), er.getStatus());
            } catch (IOException e) {}
            return;
        } catch (Exception ex) {
            Log.warning("Failed to prepare the handler for route \"" + route + "\"", ex);
            try {
                he.sendResponse(500, "Server error on request preparation");
            } catch (IOException e) {}
            return;
        }

        // The first argument comes from the handler type's isAlwaysLocalThread.
        handler.executeOnRunner(ce.type.isAlwaysLocalThread(), he, () -> {
            long start = System.currentTimeMillis();
            try {
                try {
                    ArrayList<Object> methodParameters = new ArrayList<>();
                    // Path parameters fill the trailing method parameters, starting at index types
                    // length minus parameter count. For example, a fragment method (StringList,
                    // int) with one path value "42" gives start index 1, so 42 is passed as an
                    // Integer. Only int, long and String are converted, and non-numeric text for
                    // int or long makes valueOf throw, which is handled below as a 500. The list
                    // is null for exact-match routes.
                    if (coe.parameters != null) {
                        int pi = ce.methodParamTypes.length - coe.parameters.size();
                        if (pi < 0) {
                            throw new RuntimeException("Method has fewer parameters than declared in the action for \"" + coe.ce.route + "\"");
                        }
                        for (String param : coe.parameters) {
                            Class<?> methodParamType = ce.methodParamTypes[pi];
                            if (methodParamType == int.class) {
                                methodParameters.add(Integer.valueOf(param));
                            } else if (methodParamType == long.class) {
                                methodParameters.add(Long.valueOf(param));
                            } else if (methodParamType == String.class) {
                                methodParameters.add(param);
                            } else {
                                throw new RuntimeException("Method argument type " + methodParamType + " is not supported for path \"" + coe.ce.route + "\"");
                            }
                            pi++;
                        }
                    }

                    switch (ce.type) {
                        case ActionHandler:
                        case DataHandler:
                            ce.method.invoke(handler, methodParameters.toArray());
                            break;

                        case JsonApiHandler:
                            Object response;
                            if (ce.apiRequestClass == null) {
                                response = ce.method.invoke(handler, methodParameters.toArray());
                            } else {
                                Object request;
                                try (InputStream is = he.getRequestBody()) {
                                    // The body is read up to 67108864 bytes (64 MiB) before Gson
                                    // parses it into the declared request class.
                                    String json = StreamUtils.readToStringUpTo(is, 67108864);
                                    if (isLoggingRequests()) { Log.debug("Json request:\n" + json); }
                                    request = GSON.fromJson(json, ce.apiRequestClass);
                                }
                                // The request object goes in front of the path values to match the
                                // method signature.
                                methodParameters.add(0, request);
                                response = ce.method.invoke(handler, methodParameters.toArray());
                            }

                            // A non-void method's result is serialised with the handler's response
                            // code and status. A void method sends only the code and status, with
                            // no body.
                            if (ce.apiResponseClass != null) {
                                String responseJson = GSON.toJson(response);
                                if (isLoggingRequests()) { Log.debug("Json response:\n" + responseJson); }
                                he.sendResponse(handler.getResponseCode(), handler.getResponseStatus(), "application/json", responseJson);
                            } else {
                                he.sendResponse(handler.getResponseCode(), handler.getResponseStatus());
                                if (isLoggingRequests()) { Log.debug("No response body"); }
                            }
                            break;

                        case FragmentHandler:
                            methodParameters.add(0, output);
                            ce.method.invoke(handler, methodParameters.toArray());
                            break;
                    }

                    // Runs only when the method completes without an exception.
                    handler.afterRequest();
                } catch (Exception e) {
                    // Unwraps nested InvocationTargetExceptions down to the handler's own
                    // exception, stopping when the cause is absent or is not an Exception.
                    Exception ex = e;
                    while (ex instanceof InvocationTargetException && ex.getCause() != null && ex.getCause() instanceof Exception) {
                        ex = (Exception) ex.getCause();
                    }

                    // The flat timeout applies to any failure except an ErrorResult with a code
                    // below 400, so redirects skip the delay.
                    if ((!(ex instanceof ErrorResult) || ((ErrorResult) ex).getCode() >= 400) && ce.flatTimeoutMs > 0) {
                        BaseCodeHandler.flatTimeout(start, ce.flatTimeoutMs);
                    }

                    if (ex instanceof ErrorResult) {
                        int code = ((ErrorResult) ex).getCode();
                        // A 302 sends only the status line and skips logging and the error
                        // handler; the finally blocks still run.
                        if (code == 302) {
                            try {
                                he.sendResponse(302, "Redirect");
                            } catch (IOException e2) {}
                            return;
                        }
                    }

                    // Only non-ErrorResult exceptions and 5xx results are logged, with up to two
                    // levels of cause. The target of an InvocationTargetException is added only
                    // when it differs from getCause().
                    if (!(ex instanceof ErrorResult) || ((ErrorResult) ex).getCode() >= 500) {
                        StringBuilder exMsg = new StringBuilder();
                        exMsg.append("Processing exception \"").append(ex.getClass()).append("\" in \"").append(route).append("\". ").append(ex.getMessage());
                        Throwable cause = ex.getCause();
                        if (cause != null) {
                            exMsg.append("\n\tcause: ").append(cause.getClass()).append(" ").append(cause.getMessage());
                            Throwable secondCause = cause.getCause();
                            if (secondCause != null) {
                                exMsg.append("\n\tcause: ").append(secondCause.getClass()).append(" ").append(secondCause.getMessage());
                            }
                        }
                        if (ex instanceof InvocationTargetException) {
                            Throwable te = ((InvocationTargetException) ex).getTargetException();
                            if (te != cause) {
                                exMsg.append("\n\ttarget exception: ").append(te.getClass()).append(" ").append(te.getMessage());
                                Throwable targetCause = te.getCause();
                                if (targetCause != null) {
                                    exMsg.append("\n\ttarget cause: ").append(targetCause.getClass()).append(" ").append(targetCause.getMessage());
                                }
                            }
                        }
                        Log.error(exMsg.toString());
                    }

                    // JSON endpoints get a body of the form {"code":…, "status":…}, with 500 and
                    // "Exception" for anything that is not an ErrorResult; send failures are
                    // ignored.
                    if (ce.throwsJsonErrors) {
                        try {
                            if (ex instanceof ErrorResult) {
                                ErrorResult er = (ErrorResult) ex;
                                he.sendResponse(er.getCode(), er.getStatus(), "application/json", GSON.toJson(Map.of("code", er.getCode(), "status", er.getStatus())));
                            } else {
                                he.sendResponse(500, "Exception", "application/json", GSON.toJson(Map.of("code", 500, "status", "Exception")));
                            }
                        } catch (Exception ex2) {}
                    } else {
                        // The configured error handler renders the code and status, or 500 and
                        // "Exception", and its own failures are ignored.
                        try {
                            if (ex instanceof ErrorResult) {
                                ErrorResult er = (ErrorResult) ex;
                                errorHandler.handle(he, ex, er.getCode(), er.getStatus());
                            } else {
                                errorHandler.handle(he, ex, 500, "Exception");
                            }
                        } catch (Exception ex2) {}
                    }
                } finally {
                    // For types that need connection termination, an exchange with nothing sent
                    // and not marked to stay open gets a 200 OK and is closed. This runs on both
                    // the success and failure paths.
                    if (ce.type.isNeedingConnectionTermination() && !he.sent && !he.leaveOpen && !he.socket.isClosed()) {
                        try {
                            he.sendResponse(200, "OK");
                            he.close();
                        } catch (IOException ex) {
                            Log.warning("Error while sending response", ex);
                        }
                    }
                    // Also closes the connection when a response was already sent but the socket
                    // is still open.
                    if (ce.type.isNeedingConnectionTermination() && !he.leaveOpen && !he.socket.isClosed()) {
                        he.close();
                    }
                }
            } finally {
                // Requests taking over 2000 ms are logged with their raw query. The time counts
                // from the start of the runner body, so it includes any flat-timeout delay.
                long end = System.currentTimeMillis();
                if (end - start > 2000) {
                    String query = "";
                    if (he.requestUri != null && he.requestUri.getRawQuery() != null) {
                        query += "?" + he.requestUri.getRawQuery();
                    }
                    Log.warning("A request to \"" + route + query + "\" have taken " + (end - start) + "ms to process");
                }
            }
        });
    }

    /**
     * A resolved endpoint together with the raw path segment values in route order; parameters is
     * null for exact matches.
     */
    class CallOfEndpoint {
        CallEndpoint ce;
        ArrayList<String> parameters;

        public CallOfEndpoint(CallEndpoint ce, ArrayList<String> parameters) {
            this.ce = ce;
            this.parameters = parameters;
        }
    }
    
    /**
     * Strips addrBase and then one leading "/", so with addrBase "/app/" the route "/app/users/7"
     * becomes "users/7". Validation errors are thrown as ErrorResult.
     */
    private CallOfEndpoint getEndpoint(String route, BaseHttpExchange he, BaseSession session) {
        if (addrBase != null && route.startsWith(addrBase)) {
            route = route.substring(addrBase.length());
        }
        if (route.startsWith("/")) { route = route.substring(1); }

        CallOfEndpoint coe = getMostAppropriateEndpoint(route, he, session);
        validateEndpoint(coe, he, route, session);

        return coe;
    }

    /**
     * An exact match wins over the tree. In the tree a literal child is preferred over "?" at each
     * level, with no backtracking. For example, with routes "a/{x}/b" and "a/c/{y}/d", the path
     * "a/c/b" follows "c" and then "?", ends on an inner node without an endpoint and returns
     * null, even though "a/{x}/b" would fit.
     */
    private CallOfEndpoint getMostAppropriateEndpoint(String route, BaseHttpExchange he, BaseSession session) {

        CallEndpoint ce = simpleRoutes.get(route);
        if (ce != null) {
            return new CallOfEndpoint(ce, null);
        }

        String[] elements = route.split("/");
        RouteTreeNode node = baseParameterizedRouteNode;
        ArrayList<String> parameters = new ArrayList<>();
        for (String element : elements) {
            RouteTreeNode newNode = null;
            // A node without children means the path is longer than any route below it.
            if (node.children == null) { return null; }
            newNode = node.children.get(element);
            if (newNode == null) {
                newNode = node.children.get("?");
                if (newNode == null) { return null; }
                parameters.add(element);
            }
            node = newNode;
        }
        // the path may stop at an inner node that has no handler of its own
        if (node.endpoint == null) { return null; }

        return new CallOfEndpoint(node.endpoint, parameters);
    }


    /**
     * Checks run in order: no match gives 404; a missing session with a redirect set gives 302; a
     * missing or wrong session type gives 403. The type check walks the superclass chain, so a
     * subclass of the required session class passes but an interface never matches.
     */
    private void validateEndpoint(CallOfEndpoint coe, BaseHttpExchange he, String route, BaseSession session) throws ErrorResult {
        if (coe == null) {
            Log.warning("Rejecting call from \"" + he.getPeerInfo() + "\" for \"" + route + "\", because no matching route was found");
            throw new ErrorResult(404, "Route " + route + " not found");
        }

        if (coe.ce.redirectWithoutSession != null && session == null) {
            // Every "~/" in the target is replaced with the server's addrBase before it becomes
            // the Location header.
            String location = coe.ce.redirectWithoutSession.replace("~/", he.getWebServer().getAddrBase());
            he.getResponseHeaders().put("Location", location);
            throw new ErrorResult(302, "Redirect", false);
        }

        if (coe.ce.sessionRequired != null) {
            if (session == null) {
                throw new ErrorResult(403, "Authenticated session required");
            }
            Class cls = session.getClass();
            while (cls != null) {
                if (coe.ce.sessionRequired == cls) { break; }
                cls = cls.getSuperclass();
            }
            if (cls == null) {
                throw new ErrorResult(403, "Wrong authenticated session type");
            }
        }
    }    

    // Translations
    static final TreeMap<String, String> DUMMY_LANGUAGE_LIST = new TreeMap<>(String::compareToIgnoreCase);
    /**
     * A single English translator shared statically by every server instance.
     */
    static final BaseTranslator[] DUMMY_TRANSLATORS = new BaseTranslator[1];

    static {
        DUMMY_LANGUAGE_LIST.put("en", "English");
        DUMMY_TRANSLATORS[0] = new BaseTranslator("en", "English");
    }

    /**
     * Callers get the shared static map itself, so changes to it affect every instance.
     */
    public Map<String, String> getSupportedLanguagesMap() throws IOException {
        return DUMMY_LANGUAGE_LIST;
    }

    /**
     * Returns the shared static array itself.
     */
    public BaseTranslator[] getTranslators() { return DUMMY_TRANSLATORS; }

    /**
     * Returns the English translator for any langSymbol, including null.
     */
    public BaseTranslator getTranslator(String langSymbol) { return DUMMY_TRANSLATORS[0]; }
   
}
