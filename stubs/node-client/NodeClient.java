/*
 * Stand-in for the desktop client and the apps: a small client of the server's node protocol,
 * built from the project's own classes (Controller, NodeManager, the message classes and the
 * remote service stubs). It starts a client program in a temp dir (licence plugin only, no node
 * port of its own), connects to the server's node port, logs in through SecurityService.login,
 * sends ONE client request or remote service call given on the command line and prints the reply.
 *
 * Run from the project root, after `mvn -q compile dependency:build-classpath -Dmdep.outputFile=cp.txt`:
 *
 *   java -cp target/classes:$(cat cp.txt) stubs/node-client/NodeClient.java \
 *       HOST:PORT NETWORK_ID USERNAME PASSWORD request AccountInfoRequest null null
 *   java -cp target/classes:$(cat cp.txt) stubs/node-client/NodeClient.java \
 *       HOST:PORT NETWORK_ID USERNAME PASSWORD call SecurityService.getInvitations
 *
 * PORT is the server's net.port, NETWORK_ID its network.id (both in its config). "request" names
 * a class of message.clientserver, "call" an interface of clientserver and one of its methods.
 * Arguments follow in the order of the constructor or method with that many parameters: text as
 * it is, "null", numbers, true/false; a FolderInfo or folder collection is given by folder id, a
 * Date by milliseconds. An unlicensed server keeps its node port closed (node networking off), so
 * the client reaches only a licensed server.
 */

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.RemoteServiceStubFactory;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.d2d.D2DReplyMessage;
import de.prinonor.powerfolder.d2d.D2DRequestMessage;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class NodeClient {

    public static void main(String[] args) throws Exception {
        if (args.length < 6 || !List.of("request", "call").contains(args[4])) {
            System.err.println("Usage: NodeClient HOST:PORT NETWORK_ID USERNAME PASSWORD "
                + "request <RequestClass> [args...] | call <Service>.<method> [args...]");
            System.exit(2);
        }
        String[] hostPort = args[0].split(":");
        String[] rest = Arrays.copyOfRange(args, 6, args.length);
        Path dir = Files.createTempDirectory("node-client");
        Path config = dir.resolve("client.config");
        Files.writeString(config, "net.port=0\nplugins=de.prinonor.powerfolder.LicensePlugin\n"
            + "network.id=" + args[1] + "\nfolders.base.dir="
            + dir.resolve("folders").toString().replace("\\", "/") + "\n");
        Controller client = new Controller();
        client.startConfig(config.toString());
        int status = 1;
        try {
            Member server = client.getNodeManager().connect(
                new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
            SecurityService security = RemoteServiceStubFactory.createRemoteStub(client,
                SecurityService.class, server);
            if (!security.login(args[2], args[3].toCharArray())) {
                System.out.println("Login of " + args[2] + " refused");
                return;
            }
            System.out.println("Logged in as " + args[2]);
            Object reply = args[4].equals("request") ? request(client, server, args[5], rest)
                : call(client, server, args[5], rest);
            print(reply);
            status = 0;
        } catch (Exception e) {
            // System.exit below ends the program before a thrown error would be printed.
            System.out.println("Failed: " + e);
        } finally {
            client.shutdown();
            System.exit(status);
        }
    }

    private static Object request(Controller client, Member server, String name, String[] args)
        throws Exception
    {
        Class<?> type = Class.forName("de.prinonor.powerfolder.message.clientserver." + name);
        Constructor<?> constructor = (Constructor<?>) pick(type.getConstructors(), args.length);
        D2DRequestMessage request = (D2DRequestMessage) constructor
            .newInstance(convert(constructor, args));
        CompletableFuture<D2DReplyMessage> reply = new CompletableFuture<>();
        client.getNodeManager().addMessageListenerToAllNodes(D2DReplyMessage.class,
            new MessageListener() {
                public void handleMessage(Member source, Message message) {
                    D2DReplyMessage r = (D2DReplyMessage) message;
                    if (request.getRequestCode().equals(r.getRequestCode())) {
                        reply.complete(r);
                    }
                }

                public boolean fireInEventDispatchThread() {
                    return false;
                }
            });
        System.out.println("Sending " + request);
        server.sendMessagesAsynchron(request);
        return reply.get(60, TimeUnit.SECONDS);
    }

    private static Object call(Controller client, Member server, String name, String[] args)
        throws Exception
    {
        int dot = name.indexOf('.');
        Class<?> type = Class.forName("de.prinonor.powerfolder.clientserver."
            + name.substring(0, dot));
        List<Method> named = Arrays.stream(type.getMethods())
            .filter(m -> m.getName().equals(name.substring(dot + 1))).toList();
        Method method = (Method) pick(named.toArray(new Method[0]), args.length);
        Object stub = RemoteServiceStubFactory.createRemoteStub(client, type, server);
        System.out.println("Calling " + name + Arrays.toString(args));
        return method.invoke(stub, convert(method, args));
    }

    private static Executable pick(Executable[] candidates, int count) {
        return Arrays.stream(candidates).filter(c -> c.getParameterCount() == count).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("None takes " + count
                + " arguments: " + Arrays.toString(candidates)));
    }

    private static Object[] convert(Executable target, String[] args) {
        Class<?>[] types = target.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            Class<?> t = types[i];
            values[i] = a.equals("null") ? null
                : t == int.class || t == Integer.class ? Integer.valueOf(a)
                : t == long.class || t == Long.class ? Long.valueOf(a)
                : t == boolean.class || t == Boolean.class ? Boolean.valueOf(a)
                : t == char[].class ? a.toCharArray()
                : t == Date.class ? new Date(Long.parseLong(a))
                : t.getSimpleName().equals("FolderInfo") ? FolderInfoFactory.lookupInstance(a)
                : Collection.class.isAssignableFrom(t)
                    ? List.of(FolderInfoFactory.lookupInstance(a)) : a;
        }
        return values;
    }

    private static void print(Object reply) throws Exception {
        System.out.println("Reply: " + reply);
        if (reply == null || reply.getClass().getName().startsWith("java.")) {
            return;
        }
        for (Method getter : reply.getClass().getMethods()) {
            if (getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())
                && getter.getName().matches("(get|is)[A-Z].*")
                && getter.getDeclaringClass() != Object.class)
            {
                System.out.println("  " + getter.getName() + ": " + getter.invoke(reply));
            }
        }
    }
}
