/*
 * Builds a ParsedAddress from an address string and an optional user agent. The address goes to
 * DeviceType.parse, HostExtractor.extract and UserAgentBrowser.detectBrowser, and the three
 * results are held unchanged in an immutable holder. A blank address skips all three helpers.
 */
package de.prinonor.powerfolder.server.util;

import de.prinonor.powerfolder.util.StringUtils;

public class AddressParser {

    public static ParsedAddress parse(String address) {
        // Passes a null user agent, so detectBrowser works from the address alone.
        return parse(null, address);
    }

    public static ParsedAddress parse(String userAgent, String address) {

        if (StringUtils.isBlank(address)) {
            // Callers always get a non-null holder, but every getter may return null.
            return new ParsedAddress(null, null, null);
        }

        return new ParsedAddress(
                DeviceType.parse(address),
                HostExtractor.extract(address),
                UserAgentBrowser.detectBrowser(userAgent, address)
        );
    }

    public static class ParsedAddress {
        private final DeviceType uri;
        private final String host;
        /**
         * Holds the result of UserAgentBrowser.detectBrowser.
         */
        private final String path;

        public ParsedAddress(DeviceType uri, String host, String path) {
            this.uri = uri;
            this.host = host;
            this.path = path;
        }

        public DeviceType getUri() {
            return uri;
        }

        public String getHost() {
            return host;
        }

        public String getPath() {
            return path;
        }
    }
}
