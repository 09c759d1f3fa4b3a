/*
 * A call of a method of a remote service: the service id (the name of the service interface), the
 * method name, the names of its parameter types and the arguments. The arguments travel as their
 * own serialized bytes, so the receiver can read them back through the deserialization allow-list
 * and replace every FolderInfo in them by its own, resolved instance. The request id ties the
 * response to the call.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LookAheadObjectInputStream;
import de.prinonor.powerfolder.util.Reject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.UnaryOperator;

public class RemoteMethodCallRequest extends Message {

    private static final long serialVersionUID = 100L;

    private final String requestId;
    private final String serviceId;
    private final String methodName;
    private final String[] argsTypes;
    private final byte[] args;

    /**
     * @param serviceInterface
     *            the interface the service is registered under
     * @param method
     *            the interface method to call
     * @param args
     *            the arguments, null or empty for none
     * @throws IOException
     *             when an argument cannot be serialized
     */
    public RemoteMethodCallRequest(Class<?> serviceInterface, Method method, Object[] args)
        throws IOException
    {
        Reject.ifNull(serviceInterface, "Service interface is null");
        Reject.ifNull(method, "Method is null");
        this.requestId = IdGenerator.makeId();
        this.serviceId = serviceInterface.getName();
        this.methodName = method.getName();
        this.argsTypes = Arrays.stream(method.getParameterTypes()).map(Class::getName)
            .toArray(String[]::new);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(args != null ? args : new Object[0]);
        }
        this.args = bytes.toByteArray();
    }

    public String getRequestId() {
        return requestId;
    }

    /** @return the name of the service interface */
    public String getServiceId() {
        return serviceId;
    }

    public String getMethodName() {
        return methodName;
    }

    /** @return the names of the parameter types of the method */
    public String[] getArgsTypes() {
        return argsTypes;
    }

    /**
     * @return the method of the interface with the name and parameter types of this call
     * @throws NoSuchMethodException
     *             when the interface has no such method
     */
    public Method getMethod(Class<?> serviceInterface) throws NoSuchMethodException {
        for (Method method : serviceInterface.getMethods()) {
            if (method.getName().equals(methodName) && Arrays.equals(argsTypes,
                Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray()))
            {
                return method;
            }
        }
        throw new NoSuchMethodException(serviceId + "." + methodName
            + Arrays.toString(argsTypes));
    }

    /**
     * Reads the arguments back.
     *
     * @param folderResolver
     *            replaces every FolderInfo in the arguments, e.g. by the local instance
     * @return the arguments
     */
    public Object[] getArgs(UnaryOperator<FolderInfo> folderResolver)
        throws IOException, ClassNotFoundException
    {
        UnaryOperator<Object> resolver = folderResolver == null ? null
            : o -> o instanceof FolderInfo ? folderResolver.apply((FolderInfo) o) : o;
        try (ObjectInputStream in = new LookAheadObjectInputStream(
            new ByteArrayInputStream(args), args.length, resolver))
        {
            return (Object[]) in.readObject();
        }
    }

    @Override
    public String toString() {
        return "RemoteMethodCallRequest " + requestId + ": " + serviceId + "." + methodName;
    }
}
