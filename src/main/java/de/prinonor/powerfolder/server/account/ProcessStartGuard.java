/*
 * Switches off process creation for the whole JVM on Linux x86-64 and aarch64 when process starts
 * are configured off. It also warns when the start script beside the jar differs from the hash in
 * the jar manifest. enforce drives everything: it locates the jar, checks the script, reads the
 * setting, then builds a classic BPF program with BpfProgramBuilder and loads it through prctl and
 * the raw seccomp syscall via JNA. The static flag processStartsBlocked records a successful
 * install, so later calls never load a second filter. A loaded seccomp filter cannot be removed,
 * so switching the setting back on only produces a warning until the JVM restarts.
 */
package de.prinonor.powerfolder.server.account;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.lang.ref.Reference;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

/**
 * Blocks the server from starting other processes while the configuration entry
 * {@link ConfigurationServerEntry#SECURITY_PROCESS_START_ENABLED} is {@code off}.
 * <p>
 * On Linux (x86-64 and aarch64) a seccomp filter is installed through JNA that
 * denies {@code execve}, {@code execveat} and the creation of new processes.
 * Additionally the start script next to the server jar is checked against the
 * SHA-256 recorded in the jar manifest.
 */
public final class ProcessStartGuard {

    private static final Logger LOGGER = Logger.getLogger(ProcessStartGuard.class.getName());
    
    /** Manifest attribute with the SHA-256 of the start script. */
    static final String START_SCRIPT_HASH_ATTRIBUTE = "Start-Script-SHA-256";

    /** Raw seccomp()/BPF constants for the architectures this guard supports. */
    private static final int SECCOMP_FILTER_FLAG_TSYNC = 1;
    private static final int PRCTL_OPTION_ENABLE = 1;
    static final int AUDIT_ARCH_X86_64 = 0xC000003E;
    static final int AUDIT_ARCH_AARCH64 = 0xC00000B7;
    /**
     * On x86-64 the filter denies every syscall number at or above this value as a whole.
     */
    static final int X32_SYSCALL_BIT = 0x40000000;
    static final int SECCOMP_RET_ALLOW = 0x7fff0000;
    /**
     * Return actions carry data in their low 16 bits; the deny and nosys returns OR an errno value
     * into this action.
     */
    static final int SECCOMP_RET_ERRNO = 0x00050000;
    static final int CLONE_THREAD = 0x00010000;
    static final int SECCOMP_SET_MODE_FILTER = 1;
    static final int PR_SET_NO_NEW_PRIVS = 38;

    /** BPF opcodes, composed of the instruction class and its addressing mode and operator. */
    static final int BPF_LD_W_ABS = 0x20;
    static final int BPF_JEQ_K = 0x15;
    static final int BPF_JGE_K = 0x35;
    static final int BPF_JSET_K = 0x45;
    static final int BPF_RET_K = 0x06;

    /** Positions of nr, arch and the first syscall argument in struct seccomp_data. */
    static final int SYSCALL_NR_OFFSET = 0;
    static final int ARCH_OFFSET = 4;
    static final int ARG0_OFFSET = 16;

    private static final int BPF_LOAD_ARCH = 4;
    private static final int EINVAL = 22;

    /** True once the seccomp filter is installed. */
    private static boolean processStartsBlocked;

    private ProcessStartGuard() {
    }

    /**
     * Checks the start script against the release hash and installs the
     * seccomp filter, unless process starts are allowed.
     */
    public static synchronized void enforce(Controller controller) {
        // When the code does not run from a jar file, for example from a classes directory,
        // enforce ends here, before the script check and before any filter is installed.
        Path startJar = locateJar();
        if (startJar == null) {
            return;
        }
        // A changed or unreadable script is only logged; it neither stops the server nor
        // influences the filter.
        String scriptProblem = verifyStartScript(startJar);
        if (scriptProblem != null) {
            LOGGER.warning(scriptProblem);
        }

        String configKey = ConfigurationServerEntry.SECURITY_PROCESS_START_ENABLED.getConfigKey();
        // With process starts allowed, a filter installed by an earlier call still stays in force,
        // so the message tells which of the two cases applies.
        if (!isProcessStartDisabled(controller)) {
            LOGGER.warning(configKey + ": on, "
                    + (processStartsBlocked
                            ? "but process starts stay blocked until the JVM restarts"
                            : "the server may start other processes"));
            return;
        }
        // Other operating systems and architectures only get an info log, and the setting is then
        // not enforced.
        if (!isSupportedPlatform()) {
            LOGGER.info(configKey + ": off, process starts are not blocked on "
                    + System.getProperty("os.name"));
            return;
        }
        // An already installed filter is not loaded again, so repeated calls with the setting off
        // just log the state again.
        String problem = processStartsBlocked ? null : installSeccompFilter();
        if (problem != null) {
            LOGGER.severe(configKey + ": off, but process starts could not be blocked. "
                    + problem);
            return;
        }
        // The flag is set only after a successful install; a failure returns above and leaves it
        // false, so the next call tries again.
        processStartsBlocked = true;
        LOGGER.info(configKey + ": off, the server starts no other processes");
        // Each configured hook that needs to start a process is named, so the operator sees what
        // will fail, such as a local login script.
        for (String blocked : listBlockedConfigKeys(controller)) {
            LOGGER.warning(blocked + ": cannot run while " + configKey + " is off");
        }
    }

    /** True if process starts are switched off. */
    static boolean isProcessStartDisabled(Controller controller) {
        return !ConfigurationServerEntry.SECURITY_PROCESS_START_ENABLED
                .getValueBoolean(controller);
    }

    /**
     * Lists the config keys of the configured hooks that start an external
     * process: the login hook if it is a local script, the non-blank
     * {@code .dlscript} entries and the SAVAPI plugin.
     */
    static List<String> listBlockedConfigKeys(Controller controller) {
        List<String> blocked = new ArrayList<>();
        // Only a local script counts, because an HTTP callback URL starts no process.
        if (LoginHook.isLocalScript(
                ConfigurationServerEntry.LOGIN_SCRIPT.getValue(controller))) {
            blocked.add(ConfigurationServerEntry.LOGIN_SCRIPT.getConfigKey());
        }
        // Every property ending in .dlscript with a non-blank value is added, sorted so the log
        // order stays the same across calls.
        controller.getConfig().stringPropertyNames().stream()
                .filter(key -> key.endsWith(".dlscript"))
                .filter(key -> !controller.getConfig().getProperty(key).isBlank())
                .sorted()
                .forEach(blocked::add);
        String plugins = ConfigurationEntry.PLUGINS.getValue(controller);
        // Matched case-insensitively anywhere in the plugin list, so any entry containing savapi
        // adds the single marker key.
        if (plugins != null && plugins.toLowerCase(Locale.ROOT).contains("savapi")) {
            blocked.add(ConfigurationEntry.PLUGINS.getConfigKey() + " (SAVAPI)");
        }
        return blocked;
    }

    /** The running server jar, null if the code does not run from a jar file. */
    static Path locateJar() {
        // The code source location is the jar when the code runs from a jar and a directory
        // otherwise; the regular-file test below filters out the directory case.
        CodeSource codeSource = ProcessStartGuard.class.getProtectionDomain().getCodeSource();
        try {
            Path location = codeSource != null ? Paths.get(codeSource.getLocation().toURI()) : null;
            return location != null && Files.isRegularFile(location) ? location : null;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Checks the start script next to the jar against the SHA-256 recorded in
     * the jar manifest.
     *
     * @return a message that the script changed since the release, null if the
     *         script matches, the jar carries no hash or there is no script
     *         next to the jar.
     */
    static String verifyStartScript(Path jar) {
        String name = jar.getFileName().toString();
        // The script shares the jar's base name: the last four characters are always replaced with
        // .sh, so /opt/pf/server.jar gives /opt/pf/server.sh.
        Path script = jar.resolveSibling(name.substring(0, name.length() - ".jar".length()) + ".sh");
        // The jar is opened without signature verification, only its main manifest attributes are
        // read, and try-with-resources closes it.
        try (JarFile jarFile = new JarFile(jar.toFile(), false)) {
            Manifest manifest = jarFile.getManifest();
            String expected = manifest != null
                    ? manifest.getMainAttributes().getValue(START_SCRIPT_HASH_ATTRIBUTE)
                    : null;
            // A missing hash in the manifest and a missing script both mean there is nothing to
            // compare, and neither is reported.
            if (expected == null || !Files.isRegularFile(script)) {
                return null;
            }
            byte[] data = Files.readAllBytes(script);
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(data);
            // The manifest value is trimmed and compared case-insensitively with the lowercase hex
            // digest, so an upper-case hash with trailing spaces still matches.
            if (expected.trim().equalsIgnoreCase(HexFormat.of().formatHex(actual))) {
                return null;
            }
            return script + ": changed since the release. Settings belong into"
                    + " /etc/default/powerfolder-server";
        } catch (IOException | NoSuchAlgorithmException e) {
            // Read errors are returned as a message instead of being thrown, so enforce only logs
            // them as a warning.
            return script + ": unable to check against the release. " + e;
        }
    }

    /**
     * Supported means Linux on one of the two architectures SeccompArch knows.
     */
    static boolean isSupportedPlatform() {
        return SeccompArch.detectCurrent() != null;
    }

    /**
     * @return a problem description, null if the filter is in place on all
     *         threads.
     */
    static String installSeccompFilter() {
        // The platform is checked again here because this method can also be called without
        // enforce.
        SeccompArch arch = SeccompArch.detectCurrent();
        if (arch == null) {
            return "not supported on " + System.getProperty("os.name") + " "
                    + System.getProperty("os.arch");
        }
        // The program is built outside the try, so an IllegalStateException from the builder
        // propagates to the caller instead of being returned as a message.
        int[][] instructions = buildBpfProgram(arch);
        try {
            // No-new-privileges has to be set first, because the kernel refuses a seccomp filter
            // from a process without CAP_SYS_ADMIN unless this flag is set.
            Function prctl = Function.getFunction(Platform.C_LIBRARY_NAME, "prctl");
            if (prctl.invokeInt(
                    new Object[]{PR_SET_NO_NEW_PRIVS, (long) PRCTL_OPTION_ENABLE, 0L, 0L, 0L}) != 0) {
                return "prctl(PR_SET_NO_NEW_PRIVS) failed, errno " + Native.getLastError();
            }
            // Each struct sock_filter takes 8 bytes: a 16-bit code, an 8-bit jt, an 8-bit jf and a
            // 32-bit k at offset 4. Instruction 3 therefore starts at byte 24, and JNA writes
            // every field in native byte order.
            Memory program = new Memory(8L * instructions.length);
            for (int i = 0; i < instructions.length; i++) {
                program.setShort(8L * i, (short) instructions[i][0]);
                program.setByte(8L * i + 2, (byte) instructions[i][1]);
                program.setByte(8L * i + 3, (byte) instructions[i][2]);
                program.setInt(8L * i + 4, instructions[i][3]);
            }
            // struct sock_fprog, padded to its 8 byte alignment:
            // unsigned short len, padding, struct sock_filter *filter.
            Memory programSpec = new Memory(16);
            // The block is zeroed so the padding between the length and the pointer holds no
            // leftover bytes.
            programSpec.clear();
            // The length counts instructions, not bytes: 15 on x86-64 and 12 on aarch64.
            programSpec.setShort(0, (short) instructions.length);
            programSpec.setPointer(8, program);

            // seccomp is reached through the generic syscall() entry point using the
            // architecture's own syscall number.
            Function seccomp = Function.getFunction(Platform.C_LIBRARY_NAME, "syscall");
            long ret = seccomp.invokeLong(new Object[]{
                    (long) arch.seccompNumber, (long) SECCOMP_SET_MODE_FILTER,
                    5L, // SECCOMP_FILTER_FLAG_TSYNC | SECCOMP_FILTER_FLAG_SPEC_ALLOW
                    programSpec});
            // On EINVAL retry with TSYNC only
            if (ret == -1 && Native.getLastError() == EINVAL) {
                // The kernel answers unknown flags with EINVAL, so the second try with only the
                // TSYNC flag still puts the filter on all threads.
                ret = seccomp.invokeLong(new Object[]{
                        (long) arch.seccompNumber, (long) SECCOMP_SET_MODE_FILTER,
                        (long) SECCOMP_FILTER_FLAG_TSYNC,
                        programSpec});
            }
            // errno is read right after the last native call, before any other call can overwrite
            // it.
            int errno = Native.getLastError();
            // This keeps the instruction buffer reachable until here, because programSpec holds
            // only its raw address and JNA frees a Memory's native block once the Java object is
            // collected.
            Reference.reachabilityFence(program);
            // With TSYNC, the kernel reports a thread it could not synchronize by returning that
            // thread's id as a positive value instead of -1.
            if (ret > 0) {
                return "seccomp() TSYNC failed for thread " + ret;
            }
            return ret == 0 ? null : "seccomp() failed, errno " + errno;
        } catch (Throwable t) {
            return t.toString();
        }
    }

    /**
     * Builds the classic BPF program for the given architecture.
     * <p>
     * It denies other architectures, the x32 syscall numbers on x86-64,
     * {@code execve}, {@code execveat}, {@code fork} and {@code vfork},
     * answers {@code clone3} with {@code ENOSYS} and allows {@code clone} only
     * with the flag {@code 0x00010000} set in its first argument. Everything
     * else is allowed.
     *
     * @return the instructions as {code, jt, jf, k}.
     */
    static int[][] buildBpfProgram(SeccompArch arch) {
        BpfProgramBuilder program = new BpfProgramBuilder();
        // Deny other architectures and, on x86-64, the x32 syscall numbers.
        program.addStatement(BPF_LD_W_ABS, ARCH_OFFSET);
        // A wrong architecture jumps to deny, and a match falls through to loading the syscall
        // number. On x86-64 the false branch goes from instruction 1 to deny at 13, which gives jf
        // 11.
        program.addConditionalJump(BPF_JEQ_K, arch.auditArch, null, "deny");
        program.addStatement(BPF_LD_W_ABS, SYSCALL_NR_OFFSET);
        if (arch == SeccompArch.X86_64) {
            // Any syscall number with this bit set jumps to deny; smaller numbers fall through to
            // the next test.
            program.addConditionalJump(BPF_JGE_K, X32_SYSCALL_BIT, "deny", null);
        }
        // Each listed call jumps to deny on a match and otherwise falls through to the next test,
        // so the order of these tests does not change the result.
        program.addConditionalJump(BPF_JEQ_K, arch.execveNumber, "deny", null);
        program.addConditionalJump(BPF_JEQ_K, arch.execveatNumber, "deny", null);
        // Architectures that carry -1 for fork or vfork get no test for that call.
        if (arch.forkNumber >= 0) {
            program.addConditionalJump(BPF_JEQ_K, arch.forkNumber, "deny", null);
        }
        if (arch.vforkNumber >= 0) {
            program.addConditionalJump(BPF_JEQ_K, arch.vforkNumber, "deny", null);
        }
        // ENOSYS is what a kernel without clone3 answers, so a caller that falls back to clone on
        // that error continues with clone.
        program.addConditionalJump(BPF_JEQ_K, arch.clone3Number, "nosys", null);
        // Any syscall number other than clone jumps straight to allow, and clone falls through to
        // the argument test.
        program.addConditionalJump(BPF_JEQ_K, arch.cloneNumber, null, "allow");
        // clone() is only allowed with CLONE_THREAD set in its first argument.
        program.addStatement(BPF_LD_W_ABS, ARG0_OFFSET);
        // JSET ANDs k with the accumulator: a set bit goes to allow (jt 0, the next instruction)
        // and a clear bit goes to deny (jf 1).
        program.addConditionalJump(BPF_JSET_K, CLONE_THREAD, "allow", "deny");
        // A label marks the index of the next instruction added; the three returns come after
        // every jump, so all offsets point forward.
        program.addLabel("allow");
        program.addStatement(BPF_RET_K, SECCOMP_RET_ALLOW);
        program.addLabel("deny");
        program.addStatement(BPF_RET_K, SECCOMP_RET_ERRNO | 1); // EPERM
        program.addLabel("nosys");
        program.addStatement(BPF_RET_K, SECCOMP_RET_ERRNO | 38); // ENOSYS
        return program.toInstructions();
    }

    /** The syscall numbers the filter refers to on one architecture. */
    enum SeccompArch {
        /**
         * Values in constructor order: audit arch, execve, execveat, clone, clone3, fork, vfork
         * and seccomp.
         */
        X86_64(AUDIT_ARCH_X86_64, 59, 322, 56, 435, 57, 58, 317),
        /**
         * aarch64 passes -1 for fork and vfork, so buildBpfProgram leaves out those two tests.
         */
        AARCH64(AUDIT_ARCH_AARCH64, 221, 281, 220, 435, -1, -1, 277);

        final int auditArch;
        final int execveNumber;
        final int execveatNumber;
        final int cloneNumber;
        final int clone3Number;
        /** -1 if the architecture has no such syscall, like aarch64. */
        final int forkNumber;
        final int vforkNumber;
        final int seccompNumber;

        SeccompArch(int auditArch, int execveNumber, int execveatNumber, int cloneNumber,
                int clone3Number, int forkNumber, int vforkNumber, int seccompNumber) {
            this.auditArch = auditArch;
            this.execveNumber = execveNumber;
            this.execveatNumber = execveatNumber;
            this.cloneNumber = cloneNumber;
            this.clone3Number = clone3Number;
            this.forkNumber = forkNumber;
            this.vforkNumber = vforkNumber;
            this.seccompNumber = seccompNumber;
        }

        /**
         * This reads the JVM's system properties, not the kernel, so a JVM that reports an os.arch
         * other than the four accepted names gets null. Missing properties default to empty and
         * also give null.
         */
        static SeccompArch detectCurrent() {
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux")) {
                return null;
            }
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            if (arch.equals("amd64") || arch.equals("x86_64")) {
                return X86_64;
            }
            if (arch.equals("aarch64") || arch.equals("arm64")) {
                return AARCH64;
            }
            return null;
        }
    }

    /** Assembles a BPF program with named jump labels. */
    private static final class BpfProgramBuilder {
        /**
         * Each entry is {code, true label, false label, k}; labels stay names until toInstructions
         * resolves them.
         */
        private final List<Object[]> entries = new ArrayList<>();
        /**
         * Maps a label name to the index of the instruction that follows it; adding the same label
         * twice keeps the later index.
         */
        private final Map<String, Integer> labels = new HashMap<>();

        void addStatement(int code, int k) {
            entries.add(new Object[]{code, null, null, k});
        }

        void addConditionalJump(int code, int k, String labelTrue, String labelFalse) {
            entries.add(new Object[]{code, labelTrue, labelFalse, k});
        }

        void addLabel(String label) {
            labels.put(label, entries.size());
        }

        /**
         * Call this only after all labels are added, because a jump to a label that was never
         * added fails with a NullPointerException when its index is unboxed.
         */
        int[][] toInstructions() {
            int[][] instructions = new int[entries.size()][];
            for (int i = 0; i < instructions.length; i++) {
                Object[] e = entries.get(i);
                instructions[i] = new int[]{
                        (int) e[0], labelOffset(i, (String) e[1]), labelOffset(i, (String) e[2]),
                        (int) e[3]};
            }
            return instructions;
        }

        private int labelOffset(int instruction, String label) {
            if (label == null) {
                // A missing label gives offset 0, which continues at the next instruction.
                return 0;
            }
            // Jump offsets are 8 bit.
            int offset = labels.get(label) - instruction - 1;
            if (offset < 0 || offset > 0xFF) {
                throw new IllegalStateException(label + ": jump out of range");
            }
            return offset;
        }
    }
}
