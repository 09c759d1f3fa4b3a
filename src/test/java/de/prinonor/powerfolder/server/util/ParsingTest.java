/*
 * The parsing rules the web API and the login history rest on: pages of a list (page and size
 * from request parameters, clamped to the list) and the device, system and browser read from a
 * User-Agent and its client hints.
 */
package de.prinonor.powerfolder.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ParsingTest {

    @Test
    void pagesAreClampedToTheList() {
        List<Integer> items = IntStream.range(0, 120).boxed().collect(Collectors.toList());
        Paginator<Integer> pages = new Paginator<>(items);
        pages.applyParams("3", "50");
        assertEquals(3, pages.getPageCount());
        assertEquals(items.subList(100, 120), pages.getItems());
        assertEquals(2, pages.getPreviousPage());
        assertEquals(0, pages.getNextPage());

        pages.applyParams("9", "not-a-number");
        assertEquals(3, pages.getPage(), "past the end is the last page");
        pages.applyParams("-1", "0");
        assertEquals(1, pages.getPage());
        assertEquals(items.subList(0, 50), pages.getItems());

        // A page fetched by the database, with the total size the query counted.
        JSONObject json = new Paginator<>(items.subList(0, 10), 95, 7, 10).toJson();
        assertEquals(10, json.getInt("maxPages"));
        assertEquals(7, json.getInt("curPage"));
        assertEquals(95, json.getInt("totalSize"));
    }

    @Test
    void deviceSystemAndBrowserComeFromTheUserAgent() {
        String chromeOnWindows = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.6099.71 Safari/537.36";
        AddressParser.ParsedAddress parsed = AddressParser.parse(null, chromeOnWindows);
        assertEquals(DeviceType.DESKTOP, parsed.getUri());
        assertEquals("Windows", parsed.getHost());
        assertEquals(UserAgentBrowser.CHROME.displayName() + " 120", parsed.getPath());

        // Client hints come first: a Brave hint names Brave though the agent says Chrome.
        parsed = AddressParser.parse("\"Brave\";v=\"121\", \"Chromium\";v=\"121\"",
            chromeOnWindows);
        assertEquals(UserAgentBrowser.BRAVE.displayName() + " 121", parsed.getPath());

        String iphone = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_1 like Mac OS X) "
            + "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.1 Mobile/15E148 Safari/604.1";
        parsed = AddressParser.parse(iphone);
        assertEquals(DeviceType.MOBILE, parsed.getUri());
        assertEquals("iOS", parsed.getHost());

        parsed = AddressParser.parse("curl/8.4.0");
        assertNull(parsed.getHost());
        assertNull(parsed.getPath());
        assertNull(AddressParser.parse(" ").getUri());
    }
}
