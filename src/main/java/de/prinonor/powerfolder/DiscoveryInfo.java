/*
 * Fetches the WOPI discovery XML from the configured document server and turns each action element
 * under every app element into a DiscoveryItem. initFilesActionsMap groups those items by file
 * extension and then by action name into a map, and getFilesActionsMap hands that map out. Nothing
 * is fetched at construction; the map stays empty until initFilesActionsMap runs with WOPI
 * enabled.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.server.util.xml.XmlFactories;
import de.prinonor.powerfolder.util.DiscoveryItem;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DiscoveryInfo extends PFComponent {
    /**
     * Extension to action name to item; replaced as a whole, never edited in place.
     */
    private Map<String, Map<String, DiscoveryItem>> filesActionsMap = new HashMap<>();

    public DiscoveryInfo(Controller controller) {
        super(controller);
    }

    /**
     * Each call does a new HTTP request. Any failure is logged and the method returns whatever was
     * collected before it, usually an empty list.
     */
    public List<DiscoveryItem> getDiscoveryInfo() {
        Reject.ifBlank(getDocumentServerUrl(), "WOPI Server not configured");
        List<DiscoveryItem> discoveryItems = new ArrayList<>();
        // The base URL has its trailing slash removed, so this yields a single slash before
        // "hosting".
        String wopiDiscoveryUrl = getDocumentServerUrl() + "/hosting/discovery";
        logFine("Started fetching Discovery Info from : " + wopiDiscoveryUrl);
        HttpGet httpGet = new HttpGet(wopiDiscoveryUrl);

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse response = httpClient.execute(httpGet)) {
            HttpEntity entity = response.getEntity();

            String xmlString = EntityUtils.toString(entity);
            DocumentBuilderFactory dbFactory = XmlFactories.getDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document xmlDoc = dBuilder.parse(new InputSource(new StringReader(xmlString)));

            // Apps are found at any depth in the document; actions are only their direct element
            // children.
            NodeList appNodes = xmlDoc.getElementsByTagName("app");

            for (int i = 0; i < appNodes.getLength(); i++) {
                Element appElement = (Element) appNodes.item(i);
                NodeList actionNodes = appElement.getChildNodes();

                for (int j = 0; j < actionNodes.getLength(); j++) {
                    // Child nodes include whitespace text nodes, which are skipped here.
                    if (actionNodes.item(j) instanceof Element) {
                        Element actionElement = (Element) actionNodes.item(j);
                        // The app name comes from the parent, so every action of one app carries
                        // the same name.
                        String appName = appElement.getAttribute("name");
                        String favIconUrl = actionElement.getAttribute("favIconUrl");
                        String actionName = actionElement.getAttribute("name");
                        String ext = actionElement.getAttribute("ext");
                        String urlsrc = actionElement.getAttribute("urlsrc");
                        // A missing attribute or any value other than "true" (case ignored) gives
                        // false.
                        boolean isDefault = Boolean.parseBoolean(actionElement.getAttribute("default"));
                        String requires = actionElement.getAttribute("requires");
                        discoveryItems.add(new DiscoveryItem(appName,
                                favIconUrl, actionName, ext, urlsrc, isDefault, requires));
                    }
                }
            }

            logInfo("WOPI Metadata - Discovery Info updated successfully from " + wopiDiscoveryUrl);
        } catch (Exception e) {
            logWarning("WOPI Metadata - An Error occurred while trying to fetch Discovery Info from " + wopiDiscoveryUrl + ": " + e.getMessage());
        }
        return discoveryItems;
    }

    /** @return true if the map was rebuilt from fetched discovery data. */
    public boolean initFilesActionsMap() {
        // When WOPI is disabled the previous map is kept as is.
        if (!WOPIUtils.isEnabled(getController())) {
            return false;
        }
        Map<String, Map<String, DiscoveryItem>> newActionsMap = new HashMap<>();
        for (DiscoveryItem discoveryItem : getDiscoveryInfo()) {
            // If two items share an extension and action name, the later one in document order
            // replaces the earlier, for example two "view" actions for "docx".
            newActionsMap.computeIfAbsent(discoveryItem.getActionExt(), k -> new HashMap<>())// NOSONAR
                    .put(discoveryItem.getActionName(), discoveryItem); // NOSONAR
        }
        // An empty result, as returned after a failed fetch, keeps the previous map.
        if (newActionsMap.isEmpty()) {
            return false;
        }
        // The new map is fully built before this single assignment replaces the old one.
        this.filesActionsMap = newActionsMap;
        return true;
    }

    private String getDocumentServerUrl() {
        // Reads the URL configured for the WOPI inline view provider.
        return Util.removeLastSlashFromURI(InlineViewProvider.WOPI.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.URL));
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, Map<String, DiscoveryItem>> getFilesActionsMap() {
        return this.filesActionsMap;
    }

}
