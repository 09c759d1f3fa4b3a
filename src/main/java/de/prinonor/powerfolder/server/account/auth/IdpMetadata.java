/*
 * The SAML metadata of a federation of identity providers, as far as the desktop clients need it:
 * per identity provider (entity ID) the address of its single sign-on service for the SOAP binding
 * (ECP), through which a client signs in without a browser. Read from the metadata URL the
 * settings page checks.
 */
package de.prinonor.powerfolder.server.account.auth;

import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IdpMetadata {

    private static final Logger LOG = Logger.getLogger(IdpMetadata.class.getName());

    static final String METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
    static final String SOAP_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
    private static final int TIMEOUT_MILLIS = 30000;

    private Map<String, String> ssoEndpoints = Collections.emptyMap();

    /**
     * Reads the metadata.
     *
     * @return the number of identity providers with an ECP/SOAP sign-on address, -1 if the
     *         metadata could not be read.
     */
    public int loadSsoEndpoints(String metadataUrl) {
        if (StringUtils.isBlank(metadataUrl)) {
            return -1;
        }
        try {
            URLConnection connection = new URL(metadataUrl.trim()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                return loadSsoEndpoints(in);
            }
        } catch (IOException | SAXException | ParserConfigurationException e) {
            LOG.warning(metadataUrl + ": Unable to read SAML metadata. " + e);
            return -1;
        }
    }

    /**
     * Reads the metadata from the stream.
     *
     * @return the number of identity providers with an ECP/SOAP sign-on address.
     */
    int loadSsoEndpoints(InputStream in)
        throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Metadata comes from outside: no DTDs, no external entities
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(in);

        Map<String, String> endpoints = new HashMap<>();
        NodeList entities = document.getElementsByTagNameNS(METADATA_NS, "EntityDescriptor");
        for (int i = 0; i < entities.getLength(); i++) {
            Element entity = (Element) entities.item(i);
            String entityID = entity.getAttribute("entityID");
            NodeList idps = entity.getElementsByTagNameNS(METADATA_NS, "IDPSSODescriptor");
            for (int j = 0; j < idps.getLength() && !endpoints.containsKey(entityID); j++) {
                NodeList services = ((Element) idps.item(j))
                    .getElementsByTagNameNS(METADATA_NS, "SingleSignOnService");
                for (int k = 0; k < services.getLength(); k++) {
                    Element service = (Element) services.item(k);
                    if (SOAP_BINDING.equals(service.getAttribute("Binding"))
                        && StringUtils.isNotBlank(service.getAttribute("Location"))
                        && StringUtils.isNotBlank(entityID))
                    {
                        endpoints.put(entityID, service.getAttribute("Location").trim());
                        break;
                    }
                }
            }
        }
        ssoEndpoints = endpoints;
        return endpoints.size();
    }

    /**
     * @return the ECP/SOAP sign-on address of the identity provider, null if the metadata has
     *         none.
     */
    public String getSsoEndpointUrl(String entityID) {
        return entityID != null ? ssoEndpoints.get(entityID) : null;
    }
}
