/*
 * Keeps service implementations keyed by the fully qualified name of their interface and
 * dispatches incoming remote method calls to them. addService fills two concurrent maps: one holds
 * the implementation and one holds the interface used for reflective method lookup. A call is
 * served only if both maps have an entry. start must run before calls are dispatched, because it
 * creates the call handler (and the dispatcher of client requests). For each call the handler stores the sender in a thread-local,
 * resolves folder-info arguments, refuses arguments inside a system directory, asks a
 * '<method>Allowed' companion on the implementation, then invokes the method and turns every
 * failure into the response. Static helpers find the right local service or remote stub for a
 * folder, locally or in a cluster.
 */
package de.prinonor.powerfolder.server.invitation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.RemoteServiceStubFactory;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.server.account.ServerSecurityManager;
import de.prinonor.powerfolder.server.clientserver.ClientRequestDispatcher;
import de.prinonor.powerfolder.server.clientserver.RemoteCallHandlerBase;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Service registry, contains all services and dispatches remote service calls.
 */
public class ServiceRegistry extends PFComponent {

    /**
     * Implementations keyed by interface name; handle looks them up with the call's service id.
     */
    private Map<String, Object> services = new ConcurrentHashMap<>();
    /**
     * Interface per service id, kept in step with services; handle resolves the called method
     * against this interface, so only interface methods can be reached remotely.
     */
    private Map<String, Class<?>> serviceTypes = new ConcurrentHashMap<>();
    /**
     * Created by start and stopped by stop; stays null until start has run.
     */
    private RemoteCallHandler callHandler;
    /**
     * Serves the client requests; created by start and stopped by stop like the call handler.
     */
    private ClientRequestDispatcher clientRequestDispatcher;
    /**
     * Sender of current call. Only to be used during remote calls. Is reset
     * after the call was processed.
     */
    private static ThreadLocal<Member> currentMember = new ThreadLocal<>();

    /**
     * Method names for which a caller without an account gets NotAuthorizedException instead of
     * NotLoggedInException; see accessDenied.
     */
    private static final Set<String> OPEN_METHODS = Set.of(
            "register", "registerInvitee", "getHostingService");

    public ServiceRegistry(Controller controller) {
        super(controller);
    }

    /**
     * @param service
     *            the service to add
     */
    public void addService(Object service) {
        Reject.ifNull(service, "Service is null");
        // Fails unless the implementation's class itself declares exactly one interface.
        // getInterfaces does not report interfaces declared only by superclasses.
        Class<?> i = getServiceInterface(service);
        final String name = i.getName();
        // A second service with the same interface replaces the first in both maps.
        services.put(name, service);
        serviceTypes.put(name, i);
        logFine("Added service '" + name + "':" + service);
    }

    /**
     * Adds a service under the given service interface.
     * 
     * @param service
     * @param serviceInterface
     */
    public <T> void addService(T service, Class<T> serviceInterface) {
        Reject.ifNull(service, "Service is null");
        // Unlike the one-argument form, the implementation may implement any number of interfaces.
        // serviceInterface is not null-checked before getName is called on it.
        String name = serviceInterface.getName();
        services.put(name, service);
        serviceTypes.put(name, serviceInterface);
        logFine("Added service '" + name + "':" + service);
    }

    /**
     * @param serviceInterface
     *            the service interface to get the impl for
     * @return the implementation
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceInterface) {
        Reject.ifNull(serviceInterface, "Service interface null");
        // Only interfaces are accepted because services are stored under interface names; an
        // implementation class name would never match.
        Reject.ifFalse(serviceInterface.isInterface(),
            "Given service interface is not an actual interface: "
                + serviceInterface.getName());
        Object service = services.get(serviceInterface.getName());
        // A missing service fails here instead of being returned as null.
        Reject.ifNull(service, "Service not found: "
            + serviceInterface.getName());
        return (T) service;
    }
    /**
     * Finds the registry through the controller's server plugin. Returns null only if the plugin
     * has no registry yet; otherwise a missing service fails as in the instance method.
     */
    public static <T> T getService(Controller controller,
        Class<T> serviceInterface)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        PowerFolderServerPlugin activeServerPlugin = PowerFolderServerPlugin
            .getInstance(controller);
        ServiceRegistry mgr = activeServerPlugin.getServices();
        if (mgr == null) {
            return null;
        }
        return mgr.getService(serviceInterface);
    }

    public static <T> T getRemoteService(
        Controller controller, Member serverNode, Class<T> serviceInterface)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serverNode, "serverNode is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        // A call aimed at the own node skips the network and uses the local implementation.
        if (serverNode.equals(controller.getMySelf())) {
            return getService(controller, serviceInterface);
        }
        // Otherwise a stub built by RemoteServiceStubFactory stands in for the service on
        // serverNode; the node's connection state is not checked here.
        return RemoteServiceStubFactory.createRemoteStub(controller,
            serviceInterface, serverNode);
    }

    private Class<?> getServiceInterface(Object binding) {
        Class<?>[] interfaces = binding.getClass().getInterfaces();
        // Example: an implementation declaring both FolderService and Runnable is rejected here;
        // the two-argument addService accepts it.
        Reject
            .ifFalse(
                interfaces.length == 1,
                "Unable to determin Service interface. Service implements more than one interface. Service: "
                    + binding + ", Interfaces: " + Arrays.asList(interfaces));
        return interfaces[0];
    }
    
    // Help ********************************************************************

    /**
     * <p>
     * Get the service based on a {@link FolderInfo}. The rules are:
     * <ul>
     * <li>If folder was not stored in cloud, no service available -> null
     * <li>If folder on current server -> normal service, once mounted
     * <li>Otherwise the folder is mounted here. If that fails -> null. If the
     * folder then exists -> normal service
     * <li>If folder in cluster on another connected server -> remote stub for
     * that server. Not hosted, federated or not connected -> null
     * <li>In all other cases -> null
     * </ul>
     * 
     * @param controller
     *            the controller
     * @param folderInfo
     *            the folder info of the folder to operate on.
     * @param serviceInterface the service interface
     * @return the found or created service
     */
    public static <T> T getServiceForFolder(Controller controller,
        FolderInfo folderInfo, Class<T> serviceInterface)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(folderInfo, "folderInfo is null");
        Reject.ifNull(serviceInterface, "Service interface null");
        Logger logger = Logger.getLogger(ServiceRegistry.class.getName());
        // Folders the database does not record as stored in cloud never get a service, even if
        // they exist locally.
        if (!DAOProvider.getInstance(controller).getFolderSettingsDAO().isAutoMounted(folderInfo)) {
            logger.fine("Folder not stored in cloud: " + folderInfo.getName() + "/" + folderInfo.getId());
            return null;
        }
        FolderRepository folderRepo = controller.getFolderRepository();
        Folder folder = folderRepo.getFolder(folderInfo);
        if (folder != null) {
            // A folder already known locally is first awaited until the mounter reports it
            // mounted, so the service works on a usable folder.
            PowerFolderServerPlugin.getInstance(controller).getFolderMounter().awaitMounted(folder.getInfo());
            return getService(controller, serviceInterface);
        }
        FolderMountPolicy mounter = PowerFolderServerPlugin.getInstance(controller).getFolderMounter();
        // Mounts a folder not yet present locally. Any runtime failure yields null instead of
        // propagating.
        try {
            mounter.mount(folderInfo);
            // Looked up again after mounting; if it is still null, the folder is not on this node.
            folder = folderRepo.getFolder(folderInfo);
        } catch (RuntimeException re) {
            logger.log(Level.SEVERE, "Cannot mount folder " + folderInfo.getName() + "/" + folderInfo.getId()
                    + ". " + re, re);
            return null;
        }
        if (folder != null) {
            return getService(controller, serviceInterface);
        }
        // Folder not on this node (or not known). Try as cluster if
        // available.
        ClusterService clusterService = getService(controller,
            ClusterService.class);
        // Outside a cluster, a folder that could not be found after mounting reaches the final
        // check and yields null.
        if (clusterService.isCluster()) {
            // The database tells which server hosts the folder; null means no server does.
            ServerInfo nodeWithFolder = DAOProvider.getInstance(controller).getFolderSettingsDAO().findHostServer(folderInfo);
            if (nodeWithFolder == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, folderInfo + " not hosted");
                }
                return null;
            }
            // Federated hosts are never called through this path.
            if (nodeWithFolder.isFederatedService()) {
                logger.warning(folderInfo + " accessing at federation service unsupported " + nodeWithFolder
                        + ". " + serviceInterface.getName());
                return null;
            }
            // Only a different cluster member gets a remote stub, and only while it is connected.
            // If the folder is assigned to this server itself, control falls through to the final
            // check, where folder is null, so null is returned.
            if (!nodeWithFolder.equals(clusterService.getServerInfo())) {
                Member serverNodeForFolder = nodeWithFolder.getNode()
                    .getNode(controller, true);
                if (serverNodeForFolder.isConnected()) {
                    return getRemoteService(
                        controller, serverNodeForFolder, serviceInterface);
                }
                return null;
            }
        }
        if (folder != null) {
            return getService(controller, serviceInterface);
        }
        return null;
    }

    /**
     * Gets the {@link FolderService} based on a {@link FolderInfo}.
     * 
     * @param controller
     *            the controller
     * @param resolvedFolderInfo
     *            the info about the folder.
     * @return the found or created FolderService of the right cluster member.
     * @see #getServiceForFolder(Controller, FolderInfo, Class)
     * @see #getActivityService(Controller, FolderInfo)
     * @see #getSecurityService(Controller, FolderInfo)
     */
    public static FolderService getFolderService(Controller controller,
        FolderInfo resolvedFolderInfo)
    {
        // Same rules as getServiceForFolder; null when the folder is not in cloud, cannot be
        // mounted or its host is not reachable.
        return getServiceForFolder(controller, resolvedFolderInfo,
            FolderService.class);
    }

    /**
     * @see #getServiceForFolder(Controller, FolderInfo, Class)
     * @param controller
     * @param resolvedFolderInfo
     * @return the activity service for the server hosting the folder.
     */
    public static ActivityService getActivityService(Controller controller,
        FolderInfo resolvedFolderInfo)
    {
        // Same resolution rules as getServiceForFolder, for ActivityService.
        return getServiceForFolder(controller, resolvedFolderInfo,
            ActivityService.class);
    }

    /**
     * @see #getServiceForFolder(Controller, FolderInfo, Class)
     * @param controller
     * @param resolvedFolderInfo
     * @return the security service for the server hosting the folder.
     */
    public static SecurityService getSecurityService(Controller controller,
        FolderInfo resolvedFolderInfo)
    {
        // Same resolution rules as getServiceForFolder, for SecurityService.
        return getServiceForFolder(controller, resolvedFolderInfo,
            SecurityService.class);
    }

    // Lifecycle ***************************************************************

    public void start() {
        // Each start creates a new handler; remote calls are dispatched only after this.
        callHandler = new RemoteCallHandler(getController());
        callHandler.start();
        // Client requests (D2D) are served by handlers that use the services, so they start with
        // them.
        clientRequestDispatcher = new ClientRequestDispatcher(getController());
        clientRequestDispatcher.start();
    }

    public void stop() {
        // Allows stop without a prior start.
        if (callHandler != null) {
            callHandler.stop();
        }
        if (clientRequestDispatcher != null) {
            clientRequestDispatcher.stop();
        }
    }

    // Statics *****************************************************************

    /**
     * @return the current calling member. This is the sender of the current
     *         remote call. Returns NULL if no remote call was executed from the
     *         current thread.
     */
    public static Member getCurrentMember() {
        // Thread-local, so concurrent calls on different threads each see only their own sender.
        return currentMember.get();
    }

    /**
     * Sets the current calling member.
     * 
     * @param member
     */
    public static void setCurrentMember(Member member) {
       // A value set here stays on the thread until it is set to null, or until handle overwrites
       // it and clears it.
       currentMember.set(member);
    }

    /**
     * Resolves the given folder info against this server node: the info of
     * a local folder, the latest known info or the latest info from the
     * database.
     * 
     * @param controller
     * @param refFolderInfo
     * @return a latest resolved folder info, if present or the given info
     * @see FolderInfo#latest()
     */
    public static FolderInfo resolveFolderInfo(Controller controller,
        FolderInfo refFolderInfo)
    {
        // Uses a fresh cache, so within this call the database is queried at most once per folder
        // id.
        return resolveFolderInfo(controller, refFolderInfo, new HashMap<>());
    }

    static FolderInfo resolveFolderInfo(Controller controller,
        FolderInfo refFolderInfo, Map<String, FolderInfo> memCache)
    {
        // Null infos and infos with a blank id come back unchanged, with no lookup.
        if (refFolderInfo == null || StringUtils.isBlank(refFolderInfo.getId()))
        {
            return refFolderInfo;
        }
        Folder folder = controller.getFolderRepository()
            .getFolder(refFolderInfo);
        if (folder != null) {
            // The info of a local folder takes precedence over everything else.
            return folder.getInfo();
        }
        FolderInfo latest = refFolderInfo.latest();
        // If latest() returns another object, a newer info is known in memory and is returned.
        // With a null cache, no database lookup is done at all.
        if (latest != refFolderInfo || memCache == null) {
            return latest;
        }
        // NOTE: For extra performance cache repeatingly used folderInfo until
        // call is done.
        String key = refFolderInfo.getId();
        // containsKey is used instead of get, so a null database result is cached too. Example:
        // two arguments with id X cause one DAO query; the second reuses the stored entry even if
        // it is null.
        if (!memCache.containsKey(key)) {
            memCache.put(
                key,
                DAOProvider.getInstance(controller).getFolderInfoDAO()
                    .findByID(key));
        }
        FolderInfo latestFolderInfoBase = memCache.get(key);
        if (latestFolderInfoBase != null) {
            return latestFolderInfoBase;
        }
        // No database record exists, so the given info is returned as is.
        return refFolderInfo;
    }

    // Internal ************************************************************

    /**
     * Encapsulates remote call handling tasks
     */
    private class RemoteCallHandler
        extends
        RemoteCallHandlerBase<RemoteMethodCallRequest, RemoteMethodCallResponse>
    {
        /** Memoises reflective lookup of "<method>Allowed" companions. */
        private final Map<Method, Optional<Method>> allowedMethodCache = new ConcurrentHashMap<>();
        /** Methods already warned about a missing authorisation companion (logged once). */
        private final Set<Method> warnedDenied = ConcurrentHashMap.newKeySet();
        /** Service-method pairs already warned about a missing service method (logged once). */
        private final Set<String> warnedMissing = ConcurrentHashMap.newKeySet();

        protected RemoteCallHandler(Controller controller) {
            super(controller);
        }

        @Override
        protected Class<RemoteMethodCallRequest> getRequestClass() {
            return RemoteMethodCallRequest.class;
        }

        @Override
        public RemoteMethodCallResponse handle(Member fromMember,
                                               RemoteMethodCallRequest call) {
            // Both maps must know the id. An unknown id gets an error response before
            // currentMember is set.
            final Object service = services.get(call.getServiceId());
            final Class<?> serviceInterface = serviceTypes.get(call.getServiceId());
            if (service == null || serviceInterface == null) {
                return new RemoteMethodCallResponse(call, new RemoteCallException(
                    "Service '" + call.getServiceId()
                        + "' not found. callsource: " + fromMember));
            }

            // Set before arguments are decoded and checked. The finally block clears it on every
            // path, including the early denial returns.
            currentMember.set(fromMember);

            Method method = null;
            Object result;
            try {
                // Folder infos are resolved with a per-call cache of database
                // lookups only if called by a server or with a logged-in
                // account. Otherwise no database lookup is done.
                final boolean onServer = fromMember != null && fromMember.isServer()
                        || ServerSecurityManager.currentAccount(getController()) != null;
                // The condition groups as (sender is a server) or (an account is logged in), since
                // && binds tighter than ||. A null map makes resolveFolderInfo return before any
                // database lookup.
                final Map<String, FolderInfo> resolvedFolderInfos = onServer ? new HashMap<>() : null;
                // Each FolderInfo argument passes through the resolver during decoding. This
                // decoding and the method lookup are what the IOException and
                // ClassNotFoundException handlers below cover.
                Object[] args = call.getArgs(
                    fi -> ServiceRegistry.resolveFolderInfo(getController(), fi, resolvedFolderInfos));
                // Throws NoSuchMethodException when the interface has no matching method; it is
                // handled below.
                method = call.getMethod(serviceInterface);

                // System Dir
                if (touchesSystemDir(args)) {
                    // Checked before authorisation, so even an allowed method cannot name a system
                    // directory. specificRequired is true, so a caller without an account gets
                    // NotLoggedInException unless the method is open.
                    Account account = ServerSecurityManager.currentAccount(getController());
                    logWarning("Access denied: " + call.getServiceId()
                            + "." + method.getName() + ". account: "
                            + (account != null ? account.getUsername() : "none")
                            + ", names the system directory: " + describeArgs(args)
                            + ". callsource: " + fromMember);
                    return new RemoteMethodCallResponse(call,
                            accessDenied(account, true, method.getName()));
                }

                // Authorisation gate. Default-deny: any method lacking an
                // authorisation companion is refused. The denial is returned
                // as the response.
                if (!isAllowed(service, method, args)) {
                    // Example: with no companion, specificRequired is false and the caller always
                    // gets NotAuthorizedException. With a companion that refused, an anonymous
                    // caller of a non-open method gets NotLoggedInException.
                    Account account = ServerSecurityManager.currentAccount(getController());
                    if (isFine()) {
                        logFine("Access denied: " + call.getServiceId() + "."
                                + method.getName() + ". account: "
                                + (account != null ? account.getUsername() : "none")
                                + ", on: " + describeArgs(args)
                                + ". callsource: " + fromMember);
                    }
                    // Only if an authorisation companion exists, a caller
                    // without account is asked to log in.
                    return new RemoteMethodCallResponse(call,
                            accessDenied(account,
                                    findAllowedMethod(service, method) != null,
                                    method.getName()));
                }

                // Times only the invocation itself, not decoding or the checks.
                long t0 = System.currentTimeMillis();
                result = method.invoke(service, args);
                if (isFiner()) {
                    logFiner("Executed remote call (" + call.getRequestId()
                            + "): " + call.getServiceId() + "." + method.getName()
                            + " .result: " + result + ". From " + fromMember);
                }
                // Example: 130000 ms exceeds the 120000 ms threshold and is logged as a warning
                // together with the result.
                long passed = System.currentTimeMillis() - t0;
                // Warn about calls taking longer than two minutes
                if (passed > 120000L) {
                    logWarning("Remote call (" + call.getRequestId() + ") took "
                            + passed + "ms: " + call.getServiceId() + "." + method.getName()
                            + " .result: " + result + ". From " + fromMember);
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                logWarning("Problem while invoking remote service "
                                + call.getServiceId() + ". Method: " + method
                                + ". Args: " + Arrays.asList(call.getArgsTypes())
                                + ", callsource: " + fromMember, e);
                // Reflection failures, such as an argument type mismatch, are wrapped into
                // RemoteCallException.
                return new RemoteMethodCallResponse(call, new RemoteCallException(e));
            } catch (InvocationTargetException e) {
                // Log exceptions that are neither runtime exceptions nor
                // declared by the method.
                boolean declaredException = e.getCause() != null
                        && e.getCause() instanceof RuntimeException;
                // A RuntimeException, or a checked exception listed in the method's throws clause,
                // counts as expected and is not logged. Any other cause, such as an Error, is
                // logged as severe.
                if (!declaredException) {
                    for (Class<?> exc : method.getExceptionTypes()) {
                        if (exc.isInstance(e.getCause())) {
                            declaredException = true;
                            break;
                        }
                    }
                }
                if (!declaredException) {
                    logSevere("Undeclared exception while invoking method '"
                            + call.getServiceId() + "." + method.getName() + ":"
                            + e.getCause() + ", callsource " + fromMember + ", "
                            + (fromMember != null ? fromMember.getAccountInfo() : null), e.getCause());
                }
                // In every case the caller receives the unwrapped cause, not the reflection
                // wrapper.
                return new RemoteMethodCallResponse(call, e.getCause());
            } catch (NoSuchMethodException e) {
                // warnedMissing.add returns false on a repeat, so only the first call per service
                // method from a server is warned about. Later calls, and calls from clients, are
                // logged at fine.
                String info = call.getServiceId() + "." + call.getMethodName()
                    + ": not in the service interface. Args: "
                    + Arrays.asList(call.getArgsTypes()) + ", callsource: " + fromMember;
                // Warned once per service method if called by a server,
                // otherwise logged at fine.
                if (fromMember != null && fromMember.isServer()
                        && warnedMissing.add(call.getServiceId() + "." + call.getMethodName())) {
                    logWarning(info);
                } else {
                    logFine(info);
                }
                // The NoSuchMethodException itself is returned, not wrapped.
                return new RemoteMethodCallResponse(call, e);
            } catch (IOException e) {
                logWarning("IOException while invoking remote service "
                                + call.getServiceId() + ". Method: " + call.getMethodName()
                                + ". Args: " + Arrays.asList(call.getArgsTypes())
                                + ", callsource: " + fromMember, e);
                return new RemoteMethodCallResponse(call, e);
            } catch (ClassNotFoundException e) {
                logSevere("Class not found while invoking remote service "
                                + call.getServiceId() + ". Method: " + call.getMethodName()
                                + ". Args: " + Arrays.asList(call.getArgsTypes())
                                + ", callsource: " + fromMember, e);
                return new RemoteMethodCallResponse(call, e);
            } catch (Exception e) {
                logWarning("Problem while invoking remote service "
                        + call.getServiceId() + ". Method: " + method
                        + ". Args: " + Arrays.asList(call.getArgsTypes())
                        + ", callsource: " + fromMember, e);
                // Anything else, such as a runtime failure during decoding or the checks, is
                // wrapped into RemoteCallException.
                return new RemoteMethodCallResponse(call, new RemoteCallException(e));
            } finally {
                // Runs after the early denial returns too, so the sender never outlives the call
                // on this thread.
                currentMember.set(null);
            }

            // Reached only after a successful invoke.
            return new RemoteMethodCallResponse(call, result);
        }

        // Authorisation gate ---------------------------------------------

        private String describeArgs(Object[] args) {
            if (args == null) {
                return "-";
            }
            // Only FolderInfo and FileInfo arguments appear in denial logs; returns '-' if there
            // are none.
            String described = Arrays.stream(args)
                    .filter(a -> a instanceof FolderInfo || a instanceof FileInfo)
                    .map(String::valueOf)
                    .collect(Collectors.joining(", "));
            return described.isEmpty() ? "-" : described;
        }

        /**
         * Consults the per-method authorisation companion
         * {@code <method>Allowed(args)} on the service implementation (registry
         * level). No companion means default-deny, plus a one-time warning.
         */
        private boolean isAllowed(Object service, Method method, Object[] args) {
            Method allowed = findAllowedMethod(service, method);
            if (allowed == null) {
                // warnedDenied.add is true only the first time for each Method, so the warning is
                // logged once, while the call is still denied every time.
                if (warnedDenied.add(method)) {
                    logWarning(service.getClass().getSimpleName() + "." + method.getName()
                            + ": no '" + method.getName() + "Allowed' authorization companion - denied");
                }
                return false;
            }
            try {
                // The companion receives the same arguments, with folder infos already resolved.
                // Only Boolean.TRUE allows the call, so a null result denies it.
                Object result = allowed.invoke(service, args);
                return Boolean.TRUE.equals(result);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // A SecurityException thrown by the companion counts as an expected refusal and is
                // logged at fine; other failures are warned about. Either way the call is denied.
                if (cause instanceof de.prinonor.powerfolder.security.SecurityException) {
                    logFine(service.getClass().getSimpleName() + "." + method.getName()
                            + ": authorization companion denied access: " + cause);
                } else {
                    logWarning(service.getClass().getSimpleName() + "." + method.getName()
                            + ": authorization companion failed", cause);
                }
                return false;
            } catch (Exception e) {
                logWarning(service.getClass().getSimpleName() + "." + method.getName()
                        + ": error invoking authorization companion", e);
                return false;
            }
        }

        /**
         * @return the {@code <method>Allowed} companion with identical parameter
         *         types and a {@code boolean} return, or {@code null}. Memoised.
         */
        private Method findAllowedMethod(Object service, Method method) {
            // Keyed by the interface Method and looked up on the given service's class. An
            // Optional is stored so that a missing companion is cached too, because
            // computeIfAbsent does not store null results.
            return allowedMethodCache.computeIfAbsent(method, m -> {
                try {
                    // getMethod finds only public methods, inherited ones included, and the
                    // parameter types must match exactly. Example: move(FileInfo, FileInfo) needs
                    // a public boolean moveAllowed(FileInfo, FileInfo).
                    Method allowed = service.getClass().getMethod(
                            m.getName() + "Allowed", m.getParameterTypes());
                    Class<?> ret = allowed.getReturnType();
                    // A companion with any other return type counts as absent, so the call is
                    // denied.
                    return (ret == Boolean.TYPE || ret == Boolean.class)
                            ? Optional.of(allowed) : Optional.<Method>empty();
                } catch (NoSuchMethodException e) {
                    return Optional.<Method>empty();
                }
            }).orElse(null);
        }
    }

    /**
     * Example: no account, a companion exists, method 'upload' gives NotLoggedInException. The
     * same with 'register' gives NotAuthorizedException, as does any call made with an account.
     */
    static de.prinonor.powerfolder.security.SecurityException accessDenied(
            Account account, boolean specificRequired, String methodName) {
        // Without account, with a specific requirement and not one of the
        // methods open to callers without account -> ask for a login.
        // Otherwise -> NotAuthorized.
        return (account == null && specificRequired && !OPEN_METHODS.contains(methodName))
                ? new NotLoggedInException()
                : new NotAuthorizedException();
    }

    /**
     * Scans call arguments (elements/collection members) for file paths inside a
     * system subdirectory -> such access must not be possible.
     */
    static boolean touchesSystemDir(Object[] args) {
        // Without arguments there is nothing to check.
        if (args == null) {
            return false;
        }
        for (Object arg : args) {
            if (isInSystemDir(arg)) {
                return true;
            }
            // Checks each argument and, for arrays and collections, their direct members; deeper
            // nesting is not inspected.
            for (Object element : elementsOf(arg)) {
                if (isInSystemDir(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the members of a collection/array argument, empty otherwise. */
    private static Collection<?> elementsOf(Object arg) {
        // Object[] matches any array of references; primitive arrays fall through to the empty
        // list.
        if (arg instanceof Object[]) {
            return Arrays.asList((Object[]) arg);
        }
        if (arg instanceof Collection<?>) {
            return (Collection<?>) arg;
        }
        return Collections.emptyList();
    }

    private static boolean isInSystemDir(Object object) {
        if (object instanceof FileInfo) {
            // Files are judged by their relative name and folders by their location path;
            // PathUtils decides what counts as a system subdirectory.
            return PathUtils.isInSystemSubDir(((FileInfo) object).getRelativeName());
        }
        if (object instanceof FolderInfo) {
            return PathUtils.isInSystemSubDir(((FolderInfo) object).locationPath());
        }
        return false;
    }
}
