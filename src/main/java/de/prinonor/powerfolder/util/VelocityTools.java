/*
 * Velocity set-up and the text helpers pages and templates use ($vt in templates, static calls in
 * Java): HTML escaping against cross-site scripting, mail comments, JSON inside <script>, removal
 * of script tags, URL path encoding and the Base64 form of folder ids in URLs.
 *
 * initVelocity sets up the one Velocity engine of the program: templates are read as UTF-8 through
 * the given class loader (names relative to its root, e.g. "web-resources/templates/..."; the
 * loader's own copy of a template wins over the copies of its parent loaders, so customized
 * templates override the bundled ones), kept in a cache and read again when a template file on
 * disk changes; method calls from templates go
 * through Velocity's SecureUberspector, which refuses reflection, class loaders, System, Runtime
 * and the like. Only then templates that admins edit may be saved, which isSandboxed tells.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;
import org.apache.velocity.util.introspection.SecureUberspector;
import org.owasp.encoder.Encode;

public final class VelocityTools {

    private static final VelocityTools INSTANCE = new VelocityTools();
    /** Name of the resource loader in the Velocity settings. */
    private static final String LOADER_NAME = "classloader";
    /** Seconds between checks whether a cached template changed on disk. */
    private static final String TEMPLATE_CHECK_SECONDS = "5";
    private static final Pattern SCRIPT_ELEMENT =
        Pattern.compile("<\\s*script\\b[^>]*>.*?<\\s*/\\s*script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SCRIPT_TAG =
        Pattern.compile("<\\s*/?\\s*script\\b[^>]*>?", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINE_BREAK = Pattern.compile("\\r\\n|\\r|\\n");

    private static volatile boolean sandboxed;

    private VelocityTools() {
    }

    /** @return the instance templates get as $vt; all its methods are static. */
    public static VelocityTools getInstance() {
        return INSTANCE;
    }

    // Velocity set-up ////////////////////////////////////////////////////////

    /** (Re)initializes the Velocity engine to read templates through the class loader. */
    public static synchronized void initVelocity(ClassLoader classLoader) {
        ClassLoader cl = classLoader != null ? classLoader : VelocityTools.class.getClassLoader();
        sandboxed = false;
        Velocity.reset();
        Velocity.setProperty(RuntimeConstants.RESOURCE_LOADERS, LOADER_NAME);
        Velocity.setProperty(loaderKey(RuntimeConstants.RESOURCE_LOADER_INSTANCE),
            new ClassLoaderResourceLoader(cl));
        Velocity.setProperty(loaderKey(RuntimeConstants.RESOURCE_LOADER_CACHE), "true");
        Velocity.setProperty(loaderKey(RuntimeConstants.RESOURCE_LOADER_CHECK_INTERVAL),
            TEMPLATE_CHECK_SECONDS);
        Velocity.setProperty(RuntimeConstants.INPUT_ENCODING, StandardCharsets.UTF_8.name());
        Velocity.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME,
            SecureUberspector.class.getName());
        Velocity.init();
        sandboxed = SecureUberspector.class.getName()
            .equals(String.valueOf(Velocity.getProperty(RuntimeConstants.UBERSPECT_CLASSNAME)));
    }

    /** True when the Velocity engine is set up and templates run in the secure sandbox. */
    public static boolean isSandboxed() {
        return sandboxed;
    }

    private static String loaderKey(String property) {
        return RuntimeConstants.RESOURCE_LOADER + "." + LOADER_NAME + "." + property;
    }

    // Escaping ///////////////////////////////////////////////////////////////

    /** @return the text HTML-escaped (&amp; &lt; &gt; " '), safe in HTML text and attributes. */
    public static String escapeXSite(String text) {
        return text == null ? null : Encode.forHtml(text);
    }

    /** @return a user's comment for an HTML mail: escaped, line breaks as &lt;br&gt;; "" for null. */
    public static String emailComment(String text) {
        if (text == null) {
            return "";
        }
        return LINE_BREAK.matcher(Encode.forHtml(text.trim())).replaceAll("<br>");
    }

    /**
     * @return the JSON text made safe inside a &lt;script&gt; element: &lt;, &gt; and &amp; and
     *         the JavaScript line separators are written as \\u escapes (which can only occur in
     *         JSON strings, where they mean the same).
     */
    public static String jsonInScript(String json) {
        if (json == null) {
            return "null";
        }
        return json.replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /** @return the text without script elements (with their content) and stray script tags. */
    public static String removeScriptTags(String text) {
        if (text == null) {
            return null;
        }
        String result = SCRIPT_ELEMENT.matcher(text).replaceAll("");
        return SCRIPT_TAG.matcher(result).replaceAll("");
    }

    // URLs /////////////////////////////////////////////////////////////////

    /**
     * @return the text encoded for a URL path as UTF-8: every character but letters, digits, '/'
     *         and - _ . * is percent-encoded, a space as %20; null stays null.
     */
    public static String URLEncode(String text) {
        if (text == null) {
            return null;
        }
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20")
            .replace("%2F", "/");
    }

    /**
     * @return the percent-decoded text (UTF-8; '+' becomes a space), or the text as it is when it
     *         is not validly encoded.
     */
    public static String URLDecode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** @return the URL-safe Base64 form of the text (UTF-8), as folder ids stand in URLs. */
    public static String base64Encode(String text) {
        return text == null ? null : Base64.encodeString(text);
    }

    /** @return the text behind a Base64 form, or null for blank or invalid input. */
    public static String base64Decode(String base64) {
        if (StringUtils.isBlank(base64)) {
            return null;
        }
        try {
            return Base64.decodeString(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the folder id behind a Base64 path segment of a URL (which may be percent-encoded),
     *         or null when the segment is no Base64 form of a printable id.
     */
    public static String base64DecodeFolderId(String segment) {
        if (StringUtils.isBlank(segment)) {
            return null;
        }
        String id = base64Decode(segment.indexOf('%') >= 0 ? URLDecode(segment) : segment);
        if (StringUtils.isBlank(id) || id.indexOf('\uFFFD') >= 0) {
            return null;
        }
        for (int i = 0; i < id.length(); i++) {
            if (Character.isISOControl(id.charAt(i))) {
                return null;
            }
        }
        return id;
    }

    /** Reads templates through one class loader; file templates report their modification time. */
    private static final class ClassLoaderResourceLoader extends ResourceLoader {

        private final ClassLoader classLoader;

        ClassLoaderResourceLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        @Override
        public void init(ExtProperties configuration) {
            // Everything is set in the constructor.
        }

        @Override
        public Reader getResourceReader(String source, String encoding) {
            URL url = find(source);
            if (url == null) {
                throw new ResourceNotFoundException("Template not found: " + source);
            }
            InputStream in = null;
            try {
                in = url.openStream();
                return buildReader(in, encoding);
            } catch (IOException e) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // Already failing.
                    }
                }
                throw new ResourceNotFoundException("Unable to read template " + source, e);
            }
        }

        @Override
        public boolean isSourceModified(Resource resource) {
            return getLastModified(resource) != resource.getLastModified();
        }

        @Override
        public long getLastModified(Resource resource) {
            URL url = find(resource.getName());
            if (url == null || !"file".equals(url.getProtocol())) {
                return 0L;
            }
            try {
                return Files.getLastModifiedTime(Paths.get(url.toURI())).toMillis();
            } catch (IOException | URISyntaxException | IllegalArgumentException e) {
                return 0L;
            }
        }

        /** The loader's own copy of the template, else the copy of the nearest parent loader. */
        private URL find(String source) {
            String name = source != null && source.startsWith("/") ? source.substring(1) : source;
            if (name == null) {
                return null;
            }
            URL last = null;
            try {
                // Class loaders list the parent's copies first.
                Enumeration<URL> found = classLoader.getResources(name);
                while (found.hasMoreElements()) {
                    last = found.nextElement();
                }
            } catch (IOException e) {
                return null;
            }
            return last;
        }
    }
}
