/*
 * The answer to a RemoteMethodCallRequest, with its request id: the value the method returned or
 * the exception it (or the call) failed with. Like the arguments of the call, the value travels as
 * its own serialized bytes. An exception made of classes the receiver may not read, or a value
 * that cannot be serialized, is sent as an IllegalStateException that describes it.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.util.AntiSerializationVulnerability;
import de.prinonor.powerfolder.util.LookAheadObjectInputStream;
import de.prinonor.powerfolder.util.Reject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RemoteMethodCallResponse extends Message {

    private static final long serialVersionUID = 100L;

    private final String requestId;
    private final boolean exception;
    private final byte[] payload;

    /**
     * A response with the value the method returned.
     */
    public RemoteMethodCallResponse(RemoteMethodCallRequest call, Object result) {
        Reject.ifNull(call, "Call is null");
        this.requestId = call.getRequestId();
        byte[] data;
        boolean failed = false;
        try {
            data = serialize(result);
        } catch (IOException e) {
            data = serializeException(new IllegalStateException("Result of " + call.getServiceId()
                + "." + call.getMethodName() + " cannot be sent: " + e));
            failed = true;
        }
        this.payload = data;
        this.exception = failed;
    }

    /**
     * A response with the exception the call failed with.
     */
    public RemoteMethodCallResponse(RemoteMethodCallRequest call, Throwable exception) {
        Reject.ifNull(call, "Call is null");
        this.requestId = call.getRequestId();
        this.exception = true;
        this.payload = serializeException(exception);
    }

    public String getRequestId() {
        return requestId;
    }

    /** @return true when the call failed, see getException */
    public boolean isException() {
        return exception;
    }

    /**
     * @return the value the method returned; null for a failed call
     */
    public Object getResult() throws IOException, ClassNotFoundException {
        return exception ? null : deserialize(payload);
    }

    /**
     * @return the exception the call failed with; null for a successful call
     */
    public Throwable getException() {
        if (!exception) {
            return null;
        }
        try {
            return (Throwable) deserialize(payload);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return new IllegalStateException("Unreadable exception of remote call " + requestId
                + ": " + e);
        }
    }

    private static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new LookAheadObjectInputStream(new ByteArrayInputStream(data),
            data.length))
        {
            return in.readObject();
        }
    }

    /**
     * Serializes the exception, or a description of it when a class of it or its causes may not
     * be read by the receiver or it cannot be serialized.
     */
    private static byte[] serializeException(Throwable exception) {
        Throwable sent = exception;
        for (Throwable t = exception; t != null; t = t.getCause() != t ? t.getCause() : null) {
            if (!AntiSerializationVulnerability.isWhitelisted(t.getClass().getName())) {
                sent = describe(exception);
                break;
            }
        }
        try {
            return serialize(sent);
        } catch (IOException e) {
            try {
                return serialize(describe(exception));
            } catch (IOException e2) {
                throw new IllegalStateException("Unable to serialize " + exception, e2);
            }
        }
    }

    private static IllegalStateException describe(Throwable exception) {
        IllegalStateException described = new IllegalStateException(String.valueOf(exception));
        described.setStackTrace(exception.getStackTrace());
        return described;
    }

    @Override
    public String toString() {
        return "RemoteMethodCallResponse " + requestId + (exception ? " (exception)" : "");
    }
}
