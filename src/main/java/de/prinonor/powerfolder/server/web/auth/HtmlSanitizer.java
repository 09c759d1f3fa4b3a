/*
 * Cleans HTML that admins or visitors enter (login and register messages, upload form texts)
 * before it is stored or shown: a small set of formatting tags stays, with only harmless
 * attributes (links and images to http, https or mailto addresses); script, style and embedded
 * content is dropped with its content; every other tag, comment and event handler is removed;
 * text is escaped where it is not already an entity.
 */
package de.prinonor.powerfolder.server.web.auth;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs every input through the same fixed passes; it holds no state, so the private constructor
 * leaves only the static methods.
 */
public final class HtmlSanitizer {

    private static final Set<String> ALLOWED_TAGS = new HashSet<>(Arrays.asList("a", "b", "i",
        "u", "s", "em", "strong", "small", "sub", "sup", "p", "br", "hr", "div", "span", "ul",
        "ol", "li", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "code", "pre", "img",
        "table", "thead", "tbody", "tr", "th", "td", "center", "font"));
    /** Elements dropped together with everything inside them. */
    private static final Pattern DROPPED_ELEMENTS = Pattern.compile(
        "<\\s*(script|style|iframe|object|embed|noscript|template|textarea|select|svg|math)\\b"
            + ".*?<\\s*/\\s*\\1\\s*>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COMMENTS = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    /**
     * Text between angle brackets counts as a tag only if a letter starts its name and no other
     * bracket falls inside; so "a < b" or "<3" stays text and is escaped.
     */
    private static final Pattern TAG = Pattern.compile(
        "<\\s*(/?)\\s*([a-zA-Z][a-zA-Z0-9]*)([^<>]*)>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+)");
    private static final Pattern ENTITY = Pattern.compile(
        "&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z][a-zA-Z0-9]{1,31});");
    private static final Pattern SAFE_URL = Pattern.compile("^(https?:|mailto:|/|#)[^\\s]*$",
        Pattern.CASE_INSENSITIVE);
    private static final Set<String> ALLOWED_ATTRIBUTES = new HashSet<>(Arrays.asList("href",
        "src", "alt", "title", "target", "width", "height", "align", "colspan", "rowspan",
        "color", "size"));

    private HtmlSanitizer() {
    }

    /** @return the cleaned HTML; null stays null. */
    public static String sanitize(String html) {
        if (html == null) {
            return null;
        }
        // Comments go first, so a closing tag written inside a comment cannot end a dropped
        // element early.
        String s = COMMENTS.matcher(html).replaceAll("");
        // The lazy match ends at the first closing tag of the same name; an opening tag without
        // one is not dropped here, and the tag loop strips only the tag itself.
        s = DROPPED_ELEMENTS.matcher(s).replaceAll("");
        StringBuilder out = new StringBuilder(s.length());
        Matcher tag = TAG.matcher(s);
        int pos = 0;
        while (tag.find()) {
            // Text between tags is kept and escaped; a tag that is not allowed is removed without
            // a trace, but the text after it stays.
            appendText(out, s.substring(pos, tag.start()));
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            if (ALLOWED_TAGS.contains(name)) {
                // Closing tags are written without attributes.
                boolean closing = !tag.group(1).isEmpty();
                out.append('<').append(closing ? "/" : "").append(name);
                if (!closing) {
                    appendAttributes(out, name, tag.group(3));
                }
                out.append('>');
            }
            pos = tag.end();
        }
        appendText(out, s.substring(pos));
        return out.toString();
    }

    /**
     * Only name=value pairs match; a bare attribute such as disabled is skipped. Example: <A
     * HREF="javascript:x()" onclick=y target=_blank> becomes <a target="_blank" rel="noopener
     * noreferrer">.
     */
    private static void appendAttributes(StringBuilder out, String tagName, String attributes) {
        Matcher attribute = ATTRIBUTE.matcher(attributes);
        boolean blankTarget = false;
        while (attribute.find()) {
            String name = attribute.group(1).toLowerCase(Locale.ROOT);
            String value = attribute.group(2);
            // Strips the surrounding quotes before the value is checked.
            if (value.startsWith("\"") || value.startsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            if (!ALLOWED_ATTRIBUTES.contains(name)) {
                continue;
            }
            if ((name.equals("href") || name.equals("src"))
                && !SAFE_URL.matcher(value.trim()).matches())
            {
                continue;
            }
            if (name.equals("target")) {
                // Any target other than _blank is dropped.
                if (!"_blank".equalsIgnoreCase(value)) {
                    continue;
                }
                blankTarget = true;
            }
            // Values are always written in double quotes, and escape turns a quote in the value
            // into &quot;.
            out.append(' ').append(name).append("=\"").append(escape(value.trim())).append('"');
        }
        // Added once, after all attributes, and only on links.
        if (blankTarget && tagName.equals("a")) {
            out.append(" rel=\"noopener noreferrer\"");
        }
    }

    /**
     * Entities that are already well formed are copied as they are; everything else is escaped.
     * Example: "a &amp; b & c" gives "a &amp; b &amp; c".
     */
    private static void appendText(StringBuilder out, String text) {
        Matcher entity = ENTITY.matcher(text);
        int pos = 0;
        while (entity.find()) {
            out.append(escape(text.substring(pos, entity.start()))).append(entity.group());
            pos = entity.end();
        }
        out.append(escape(text.substring(pos)));
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the ampersands of the later entities are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
