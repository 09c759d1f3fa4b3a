/*
 * Stand-in for the IKARUS scan engine, an outside engine that cannot be had here. It speaks the
 * plain line protocol IKARUSPlugin uses (one TCP connection per call):
 *   "SCAN <length>\n" + <length> bytes  ->  "CLEAN", "INFECTED <signature id> <name>" or "ERROR <text>"
 *   "PING\n"                            ->  "PONG"
 * It knows no malware: it reports a stream as infected when its MD5 and length are listed in the
 * signature file given on the command line, one "<md5>:<size>:<name>" a line (the .hdb format, so
 * src/test/resources/clamav/sample.hdb serves); the signature id is the line number. Without a
 * file every stream is clean.
 * Run: java stubs/ikarus/IkarusStandIn.java [port] [signature-file]   (default 8973; 0 picks a free port)
 * The server's ikarus.host and ikarus.port settings point at it (default 127.0.0.1:8973).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class IkarusStandIn {

    /** "md5:size" -> { signature id, name } */
    private static final Map<String, String[]> SIGNATURES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8973;
        if (args.length > 1) {
            List<String> lines = Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String[] parts = lines.get(i).trim().split(":", 3);
                if (parts.length == 3) {
                    SIGNATURES.put(parts[0].toLowerCase() + ":" + parts[1],
                        new String[] {String.valueOf(i + 1), parts[2]});
                }
            }
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("IKARUS stand-in listening on 127.0.0.1:" + server.getLocalPort()
            + " with " + SIGNATURES.size() + " signatures");
        while (true) {
            Socket socket = server.accept();
            Thread thread = new Thread(() -> serve(socket));
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            socket.setSoTimeout(120_000);
            String command = readLine(in);
            String reply;
            if ("PING".equals(command)) {
                reply = "PONG";
            } else if (command.startsWith("SCAN ")) {
                reply = scan(in, Long.parseLong(command.substring(5).trim()));
            } else {
                reply = "ERROR unknown command";
            }
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("Connection ended: " + e);
        }
    }

    private static String scan(InputStream in, long length) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[32 * 1024];
        long left = length;
        while (left > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read == -1) {
                return "ERROR stream ended after " + (length - left) + " of " + length + " bytes";
            }
            md5.update(buffer, 0, read);
            left -= read;
        }
        String[] signature = SIGNATURES.get(HexFormat.of().formatHex(md5.digest()) + ":" + length);
        System.out.println("Scanned " + length + " bytes: " + (signature == null ? "clean" : signature[1]));
        return signature == null ? "CLEAN" : "INFECTED " + signature[0] + " " + signature[1];
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (line.size() > 1024) {
                throw new IOException("command line too long");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII).trim();
    }
}
