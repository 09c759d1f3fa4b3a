/*
 * Turns a User-Agent header, optionally with a Sec-CH-UA client hints header, into a short label
 * of browser name and major version, such as "Chrome 120". Each constant carries a version pattern
 * and overrides parseUserAgent and, where the browser sends hints, parseClientHints; both return
 * null when the input does not belong to that browser. detectBrowser asks every constant in
 * declaration order, first over the hints and then over the User-Agent, and the first non-null
 * label wins. Brave, Edge and Opera User-Agents also carry "Chrome/", so those constants come
 * before CHROME. SAFARI comes last because most other browsers carry "Safari/" too.
 */
package de.prinonor.powerfolder.server.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum UserAgentBrowser {

    /**
     * Only BRAVE has a fallback pattern. A Brave User-Agent may mention Brave without a "Brave/"
     * version token, and then the Chrome version is reported instead.
     */
    BRAVE(Pattern.compile("Brave/([\\d.]+)"), Pattern.compile("Chrome/([\\d.]+)")) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            if (ua.contains("Brave")) {
                Matcher chrome = getFallbackPattern().matcher(ua);
                if (chrome.find()) {
                    return displayName() + " " + majorVersion(chrome.group(1));
                }
                return displayName();
            }
            return null;
        }

        @Override
        public String parseClientHints(String ch, String ua) {
            if (ch == null || !ch.contains("Brave")) {
                return null;
            }
            // The pattern is compiled on every call. The hint lists brands as "Brave";v="120", and
            // only the digits are captured.
            Matcher m = Pattern.compile("\"Brave\";v=\"(\\d+)\"").matcher(ch);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            // When the hint names Brave without a version, the User-Agent's Chrome version is
            // used, and failing that the bare name.
            if (ua != null) {
                Matcher chrome = getFallbackPattern().matcher(ua);
                if (chrome.find()) {
                    return displayName() + " " + majorVersion(chrome.group(1));
                }
            }
            return displayName();
        }
    },

    EDGE(Pattern.compile("Edg/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }

        @Override
        public String parseClientHints(String ch, String ua) {
            // The brand is matched with its quotes. A hint that names Edge but has no version
            // entry returns null here and is left to the later constants and the User-Agent pass.
            if (ch == null || !ch.contains("\"Microsoft Edge\"")) {
                return null;
            }
            Matcher m = Pattern.compile("\"Microsoft Edge\";v=\"(\\d+)\"").matcher(ch);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }
    },

    /**
     * The _IOS constants label with the desktop name, so "EdgiOS/120.1" gives "Edge 120".
     * displayName is overridden because the default would turn EDGE_IOS into "Edge ios".
     */
    EDGE_IOS(Pattern.compile("EdgiOS/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return "Edge " + majorVersion(m.group(1));
            }
            return null;
        }

        @Override
        public String displayName() {
            return "Edge";
        }
    },

    OPERA(Pattern.compile("OPR/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }

        @Override
        public String parseClientHints(String ch, String ua) {
            if (ch == null || !ch.contains("\"Opera\"")) {
                return null;
            }
            Matcher m = Pattern.compile("\"Opera\";v=\"(\\d+)\"").matcher(ch);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }
    },

    CHROME(Pattern.compile("Chrome/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            // Edge, Opera and Brave User-Agents also carry "Chrome/", so they are refused here
            // even when CHROME is asked directly rather than after those constants.
            if (ua.contains("Edg/") || ua.contains("OPR/") || ua.contains("Brave")) {
                return null;
            }
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }

        @Override
        public String parseClientHints(String ch, String ua) {
            if (ch == null || !ch.contains("\"Google Chrome\"")) {
                return null;
            }
            Matcher m = Pattern.compile("\"Google Chrome\";v=\"(\\d+)\"").matcher(ch);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }
    },

    CHROME_IOS(Pattern.compile("CriOS/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return "Chrome " + majorVersion(m.group(1));
            }
            return null;
        }

        @Override
        public String displayName() {
            return "Chrome";
        }
    },

    FIREFOX(Pattern.compile("Firefox/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }

        @Override
        public String parseClientHints(String ch, String ua) {
            if (ch == null || !ch.contains("\"Firefox\"")) {
                return null;
            }
            Matcher m = Pattern.compile("\"Firefox\";v=\"(\\d+)\"").matcher(ch);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }
    },

    FIREFOX_IOS(Pattern.compile("FxiOS/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return "Firefox " + majorVersion(m.group(1));
            }
            return null;
        }

        @Override
        public String displayName() {
            return "Firefox";
        }
    },

    /**
     * IE 11 User-Agents have no "MSIE" token: "Trident/7.0; rv:11.0" gives "IE 11". The greedy
     * ".*" captures the last "rv:" after Trident.
     */
    IE11(Pattern.compile("Trident/.*rv:([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return "IE " + majorVersion(m.group(1));
            }
            return null;
        }

        // Without this override the default would yield "Ie11".
        @Override
        public String displayName() {
            return "IE";
        }
    },

    IE(Pattern.compile("MSIE ([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            return null;
        }
    },

    /**
     * Safari's label takes its version from the "Version/" token, not from "Safari/".
     */
    SAFARI(Pattern.compile("Version/([\\d.]+)"), null) {
        @Override
        public String parseUserAgent(String ua) {
            if (!ua.contains("Safari/")) {
                return null;
            }
            // Chrome, Chromium, the iOS variants and Opera send "Safari/" too, so any of their
            // tokens rules Safari out.
            if (ua.contains("Chrome") || ua.contains("Chromium")
                    || ua.contains("CriOS") || ua.contains("FxiOS")
                    || ua.contains("EdgiOS") || ua.contains("OPR/")) {
                return null;
            }
            Matcher m = getVersionPattern().matcher(ua);
            if (m.find()) {
                return displayName() + " " + majorVersion(m.group(1));
            }
            // A Safari User-Agent without a "Version/" token still counts, labelled without a
            // version.
            return displayName();
        }
    };

    /**
     * versionPattern is used by every parseUserAgent. fallbackPattern is null for every constant
     * except BRAVE.
     */
    private final Pattern versionPattern;
    private final Pattern fallbackPattern;

    UserAgentBrowser(Pattern versionPattern, Pattern fallbackPattern) {
        this.versionPattern = versionPattern;
        this.fallbackPattern = fallbackPattern;
    }

    public Pattern getVersionPattern() {
        return versionPattern;
    }

    public Pattern getFallbackPattern() {
        return fallbackPattern;
    }

    /**
     * Keeps the first letter of the constant name, lowercases the rest and turns underscores into
     * spaces. EDGE gives "Edge", but CHROME_IOS would give "Chrome ios", hence the overrides.
     */
    public String displayName() {
        String name = name();
        return name.charAt(0) + name.substring(1).toLowerCase().replace("_", " ");
    }

    /**
     * detectBrowser only calls this with a non-empty User-Agent. It returns the label, or null
     * when the text is not this browser's.
     */
    public abstract String parseUserAgent(String userAgent);

    /**
     * The default null keeps constants without hint support (the iOS ones, IE, IE11, SAFARI) out
     * of the hint pass, so they are found only through the User-Agent.
     */
    public String parseClientHints(String secChUa, String userAgent) {
        return null;
    }

    /**
     * Keeps the text before the first dot: "120.0.6099.71" gives "120", and "11" stays "11". A
     * leading dot at index 0 leaves the input unchanged.
     */
    protected static String majorVersion(String version) {
        if (version == null) {
            return "";
        }
        int dot = version.indexOf('.');
        return dot > 0 ? version.substring(0, dot) : version;
    }

    public static String fromUserAgent(String userAgent) {
        // Runs only the User-Agent pass, since no hints are given.
        return detectBrowser(null, userAgent);
    }

    /**
     * Client hints are checked first, then the User-Agent. The first
     * matching constant wins, so the declaration order matters.
     */
    public static String detectBrowser(String secChUa, String userAgent) {
        // Without a User-Agent nothing is detected, even if client hints are present.
        if (userAgent == null || userAgent.isEmpty()) {
            return null;
        }

        // Hints usually list several brands at once, such as "Chromium" and "Google Chrome", so
        // constant order decides the label. A hint naming both Brave and Google Chrome gives
        // Brave.
        if (secChUa != null && !secChUa.isEmpty()) {
            for (UserAgentBrowser mapping : values()) {
                String result = mapping.parseClientHints(secChUa, userAgent);
                if (result != null) {
                    return result;
                }
            }
        }

        // Reached when no hint matched or none was sent.
        for (UserAgentBrowser mapping : values()) {
            String result = mapping.parseUserAgent(userAgent);
            if (result != null) {
                return result;
            }
        }

        // A User-Agent that no constant recognises, such as a command-line tool's, gives null.
        return null;
    }
}
