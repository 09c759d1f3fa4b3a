/*
 * An ObjectInputStream that limits which classes may be read and bounds nesting depth, object
 * count, bytes and array sizes. It has two modes. With an allowedClasses collection, set only
 * through openFile, resolveClass accepts only matching classes that are not blacklisted, and every
 * proxy is refused. Without it, a class must pass both AntiSerializationVulnerability lists. The
 * constructor installs checkLimits as an ObjectInputFilter that runs as each class, array and
 * reference is read; checkLimits keeps the hashTableDepth state so that hash table entries get
 * their own depth budget. An optional resolver replaces every deserialized object.
 */
package de.prinonor.powerfolder.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An ObjectInputStream which protects against Deserialization vulnerabilities
 * using black- and whitelists and size limits.
 */
public class LookAheadObjectInputStream extends ObjectInputStream {

    private static final Logger LOG = Logger.getLogger(LookAheadObjectInputStream.class.getName());

    /**
     * Default limits: the whole stream at 64 MB, the object graph at 4,000,000
     * objects, the nesting depth at the value of the
     * "powerfolder.deserialization.maxdepth" property or 24. Arrays may exceed
     * the bytes remaining in the stream by at most ARRAY_SLACK_BYTES.
     */
    static final long MAX_STREAM_BYTES = 67_108_864L;
    /**
     * Read once when the class loads; Long.getLong falls back to 24 when the property is missing
     * or not a number.
     */
    static final long MAX_DEPTH = Long.getLong("powerfolder.deserialization.maxdepth", 24L);
    static final long MAX_REFERENCES = 4_000_000L;
    /**
     * For example, an int array of 100,000 elements needs at least 400,000 bytes, so it passes
     * only while at least 334,464 bytes remain in the stream.
     */
    static final long ARRAY_SLACK_BYTES = 65_536L;

    /**
     * The JDK classes allowed in every file. An entry ending with . allows all
     * classes directly in that package.
     */
    private static final Set<String> JDK_DATA_CLASSES =
        Set.of("java.lang.Object", "java.lang.Boolean", "java.lang.Byte",
            "java.lang.Character", "java.lang.Short", "java.lang.Integer",
            "java.lang.Long", "java.lang.Float", "java.lang.Double",
            "java.lang.Number", "java.lang.Enum", "java.lang.String",
            "java.util.",
            "java.util.concurrent.",
            "java.util.concurrent.locks.ReentrantLock",
            "java.util.concurrent.locks.AbstractQueuedSynchronizer",
            "java.util.concurrent.locks.AbstractOwnableSynchronizer",
            "java.util.concurrent.atomic.AtomicBoolean",
            "java.util.concurrent.atomic.AtomicInteger",
            "java.util.concurrent.atomic.AtomicLong",
            "java.math.BigDecimal", "java.math.BigInteger",
            "java.sql.Date", "java.sql.Time", "java.sql.Timestamp",
            "java.net.SocketAddress", "java.net.InetSocketAddress",
            "java.net.InetAddress",
            "java.net.Inet4Address", "java.net.Inet6Address");

    /**
     * Ceiling for FilterInfo.streamBytes() and the basis for the remaining-bytes check on arrays.
     */
    private final long streamSize;
    private final long maxDepth;
    private final long maxReferences;
    /**
     * Null selects the static black- and whitelist mode; non-null selects the per-file mode.
     */
    private final Collection<String> allowedClasses;
    private final UnaryOperator<Object> objectResolver;

    /** The depth of the hash table entries being read, or 0 outside of one */
    private long hashTableDepth;

    /**
     * Resolves the class only if it is allowed to be deserialized.
     *
     * @throws IOException
     *             if the class is not allowed
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
        ClassNotFoundException
    {
        // File mode: the blacklist still applies on top of the file's own allowed entries.
        if (allowedClasses != null) {
            if (AntiSerializationVulnerability.isBlacklisted(desc.getName())
                || !isAllowed(desc.getName(), allowedClasses))
            {
                LOG.warning(desc.getName()
                    + ": Refused deserialization, not a class of this file");
                throw new InvalidClassException("Unauthorized deserialization attempt",
                    desc.getName());
            }
            return super.resolveClass(desc);
        }
        // Static mode checks the blacklist first, so a class on both lists is refused.
        if (AntiSerializationVulnerability.isBlacklisted(desc.getName())) {
            LOG.log(Level.WARNING, "Unauthorized deserialization attempt: " + desc.getName());
            throw new InvalidClassException("Unauthorized deserialization attempt",
                desc.getName());
        }
        if (!AntiSerializationVulnerability.isWhitelisted(desc.getName())) {
            LOG.log(Level.WARNING, "Unauthorized deserialization attempt: " + desc.getName());
            // The StackDump shows the calling path only when FINE logging is enabled, keeping the
            // WARNING line short.
            LOG.log(Level.FINE, "Unauthorized deserialization attempt: " + desc.getName(),
                new StackDump());
            throw new InvalidClassException("Unauthorized deserialization attempt",
                desc.getName());
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException,
        ClassNotFoundException
    {
        // In file mode every proxy is refused, whatever interfaces it names.
        if (allowedClasses != null) {
            LOG.warning(String.join(", ", interfaces)
                + ": Refused deserialization of a proxy in a file");
            throw new InvalidClassException("Unauthorized deserialization attempt");
        }
        return super.resolveProxyClass(interfaces);
    }

    /**
     * Opens a stream on a serialized file, restricted to the given classes and
     * to the file's size in bytes.
     *
     * @param path the file
     * @param allowedClasses exact class names and package prefixes - an entry
     *            ending with . matches the whole package
     */
    public static LookAheadObjectInputStream openFile(Path path,
        Collection<String> allowedClasses) throws IOException
    {
        // Uses the default MAX_DEPTH.
        return openFile(path, MAX_DEPTH, allowedClasses);
    }

    /**
     * As {@link #openFile(Path, Collection)}, with maxDepth instead of the
     * default depth.
     */
    public static LookAheadObjectInputStream openFile(Path path, long maxDepth,
        Collection<String> allowedClasses) throws IOException
    {
        Reject.ifNull(allowedClasses, "Allowed classes");
        // The file size bounds the stream; the object limit is at least the
        // default and at most the file size.
        long fileSize = Files.size(path);
        // ObjectInputStream's constructor already reads the stream header, so a corrupt or empty
        // file fails inside the try block, and the file is then closed before the exception is
        // rethrown.
        InputStream stream = new BufferedInputStream(Files.newInputStream(path));
        try {
            // The stream limit is the file size with no 64 MB cap, and maxReferences grows with
            // the file: a 10 MB file allows 10,485,760 objects, while a 1 KB file still allows
            // 4,000,000.
            return new LookAheadObjectInputStream(stream, fileSize, maxDepth,
                Math.max(LookAheadObjectInputStream.MAX_REFERENCES, fileSize),
                allowedClasses, null);
        } catch (IOException | RuntimeException e) {
            stream.close();
            throw e;
        }
    }

    /**
     * The whitelist of a file: the given classes plus the JDK data classes, as
     * an unmodifiable set.
     */
    public static Set<String> fileClasses(String... classes) {
        // Copies into a new set so the immutable JDK set stays untouched; names given twice
        // collapse into one entry.
        Set<String> classNames = new HashSet<>(JDK_DATA_CLASSES);
        classNames.addAll(Arrays.asList(classes));
        return Collections.unmodifiableSet(classNames);
    }

    /**
     * Whether the class matches one of the allowed entries. Arrays of
     * primitives are always allowed, arrays of objects if their component
     * class is allowed.
     */
    static boolean isAllowed(String className, Collection<String> allowedClasses) {
        // Strip array dimensions down to the component type
        String name = className;
        // For example, "[[I" leaves the component "I", a primitive, so it is allowed;
        // "[Ljava.lang.String;" is checked as "java.lang.String".
        if (name.startsWith("[")) {
            String component = name.substring(name.lastIndexOf('[') + 1);
            if (component.length() == 1) { return PRIMITIVES.indexOf(component.charAt(0)) >= 0; }
            // Any other component form is refused.
            if (!component.startsWith("L") || !component.endsWith(";")) {
                return false;
            }
            name = component.substring(1, component.length() - 1);
        }
        for (String allowed : allowedClasses) {
            // A package entry such as "java.util." matches "java.util.HashMap" and
            // "java.util.HashMap$Node" but not "java.util.concurrent.ConcurrentHashMap", because a
            // further dot follows the prefix. An exact entry also matches nested classes, so
            // "java.util.concurrent.locks.ReentrantLock" admits
            // "java.util.concurrent.locks.ReentrantLock$NonfairSync".
            if (allowed.endsWith(".")
                ? name.startsWith(allowed) && name.indexOf('.', allowed.length()) < 0
                : name.equals(allowed) || name.startsWith(allowed + "$"))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The type letters that name primitive array components in JVM class names.
     */
    private static final String PRIMITIVES = "BCDFIJSZ";

    /**
     * constructor checking against static black- and whitelist.
     *
     * @throws IOException
     */
    public LookAheadObjectInputStream(InputStream in) throws IOException {
        // All public constructors use the static-list mode, because they pass no allowedClasses.
        this(in, MAX_STREAM_BYTES);
    }

    /**
     * constructor checking against static black- and whitelist.
     */
    public LookAheadObjectInputStream(InputStream in, long streamSize)
        throws IOException
    {
        this(in, streamSize, null);
    }

    /**
     * Constructor checking against static black- and whitelist.
     *
     * @param objectResolver applied to every deserialized object, replacing it
     *            by the returned instance
     */
    public LookAheadObjectInputStream(InputStream in, long streamSize,
        UnaryOperator<Object> objectResolver) throws IOException
    {
        // Caps the caller's size at 64 MB; passing 100 MB yields 67,108,864.
        this(in, Math.min(streamSize, MAX_STREAM_BYTES),
            LookAheadObjectInputStream.MAX_DEPTH, MAX_REFERENCES, null,
            objectResolver);
    }

    private LookAheadObjectInputStream(InputStream in, long streamSize,
        long maxDepth, long maxReferences, Collection<String> allowedClasses,
        UnaryOperator<Object> objectResolver) throws IOException
    {
        super(in);
        this.streamSize = streamSize;
        this.maxDepth = maxDepth;
        this.maxReferences = maxReferences;
        this.allowedClasses = allowedClasses;
        this.objectResolver = objectResolver;
        // Combine the limits with any filter already set
        ObjectInputFilter filter = getObjectInputFilter();
        // checkLimits is bound to this instance so it reads the limits and the hashTableDepth of
        // this stream; the fields are assigned before any object can be read.
        ObjectInputFilter bounds = this::checkLimits;
        setObjectInputFilter(filter == null ? bounds
            : ObjectInputFilter.merge(bounds, filter));
        if (objectResolver != null) {
            // ObjectInputStream calls resolveObject only after this has been enabled.
            enableResolveObject(true);
        }
    }

    @Override
    protected Object resolveObject(Object obj) {
        return objectResolver != null ? objectResolver.apply(obj) : obj;
    }

    /**
     * Rejects objects nested too deep, too many objects, too many bytes and
     * arrays bigger than the rest of the stream plus the allowed slack.
     */
    private ObjectInputFilter.Status checkLimits(
        ObjectInputFilter.FilterInfo info)
    {
        String refusal = null;
        // Reading has come back to the level of the entry array or above it, so the hash table is
        // finished.
        if (hashTableDepth > 0 && info.depth() <= hashTableDepth) {
            // Left the hash table
            hashTableDepth = 0;
        }
        if (hashTableDepth == 0) {
            // The table is detected only when none is active, so a table nested inside another
            // does not move the base depth.
            hashTableDepth = hashTableDepth(info.serialClass(), info.depth());
        }
        if (hashTableDepth == 0 && info.depth() > maxDepth) {
            refusal = "nested deeper than " + maxDepth;
        } else if (hashTableDepth > 0
            && info.depth() > hashTableDepth + maxDepth)
        {
            refusal = "nested deeper than " + maxDepth + " in a hash table";
        } else if (info.references() > maxReferences) {
            refusal = "more than " + maxReferences + " objects";
        } else if (info.streamBytes() > streamSize) {
            refusal = "more than " + streamSize + " bytes";
        } else if (info.arrayLength() > 0) {
            // Each element takes at least elementBytes in the stream
            long streamLeft = streamSize - info.streamBytes();
            long bytesOfElement = elementBytes(info.serialClass());
            // For example, a long array of 1,000,000 elements needs 8,000,000 bytes; with
            // 1,000,000 bytes left, this exceeds 1,065,536 and is refused. An int length times at
            // most 8 cannot overflow a long.
            if (info.arrayLength() * bytesOfElement > streamLeft
                + ARRAY_SLACK_BYTES)
            {
                refusal = "array of " + info.arrayLength()
                    + " elements exceeds the remaining " + streamLeft + " bytes";
            }
        }
        if (refusal == null) {
            // Nothing in this method returns ALLOWED; UNDECIDED leaves the decision to the merged
            // filter and to resolveClass.
            return ObjectInputFilter.Status.UNDECIDED;
        }
        Class<?> cls = info.serialClass();
        // When the filter is called only for a depth or reference check, serialClass is null, so
        // "Stream" is logged.
        LOG.warning((cls != null ? cls.getName() : "Stream")
            + ": Refused deserialization, " + refusal);
        return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * The depth at which a serialized hash table keeps its entries when the
     * serial class is an array of its entries, or 0 otherwise.
     */
    private static long hashTableDepth(Class<?> serialClass, long depth) {
        Class<?> component = serialClass != null ? serialClass.getComponentType()
            : null;
        // Uses identity, so only arrays whose component type is exactly Map.Entry count, not
        // arrays of its implementations.
        if (Map.Entry.class == component) {
            return depth;
        }
        if (component != null && "java.util.concurrent.ConcurrentHashMap$Segment"
            .equals(component.getName()))
        {
            // The table's base is one level above the segment array.
            return depth - 1;
        }
        return 0;
    }

    /**
     * The smallest amount of bytes an array element occupies in the stream.
     */
    private static long elementBytes(Class<?> serialClass) {
        Class<?> component = serialClass != null
            ? serialClass.getComponentType() : null;
        if (component == Long.TYPE || component == Double.TYPE) {
            return 8;
        }
        if (component == Integer.TYPE || component == Float.TYPE) {
            return 4;
        }
        if (component == Short.TYPE || component == Character.TYPE) {
            return 2;
        }
        // Booleans, bytes and object references count as one byte each, a lower bound; a
        // 1,000-element String array is therefore checked as 1,000 bytes.
        return 1;
    }
}
