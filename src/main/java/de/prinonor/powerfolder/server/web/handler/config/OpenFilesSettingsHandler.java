/*
 * Reads and writes the web settings that pick which inline viewer opens each document type. apply
 * walks the request's JSON keys. Keys that match a ConfigurationServerEntry are saved as plain
 * server settings through BaseConfigHandler. Every other key is taken as a DocumentType name whose
 * value names an InlineViewProvider, and that choice goes into an OpenFileStore, which is saved
 * once after all keys. render does the reverse: for each document type with at least one supported
 * viewer, it emits a "select" object of viewer flags plus the type's extensions.
 */
package de.prinonor.powerfolder.server.web.handler.config;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.admin.OpenFileStore;
import de.prinonor.powerfolder.server.web.handler.ConfigHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration items for Default Opener
 */
public class OpenFilesSettingsHandler extends PFComponent implements ConfigHandler {

    private static final String EXTENSIONS_KEY = "extensions";
    private static final String DOWNLOAD_KEY = "DOWNLOAD";

    public OpenFilesSettingsHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode apply(JSONObject jsonObject) {
        // A new store is created on every call, so provider changes are only written by the single
        // save after the loop; an early BAD_REQUEST return never reaches that save.
        OpenFileStore openFileStore = new OpenFileStore(getController());
        BaseConfigHandler baseConfigHandlerConfigHandler = new BaseConfigHandler(getController());
        Iterator iter = jsonObject.keys();
        while (iter.hasNext()) {
            try {
                String key = (String) iter.next();
                // A null result means the key is not a server setting, so the key and its value
                // are handled as a document type and viewer pair instead.
                ConfigurationServerEntry configurationServerEntry = ConfigurationServerEntry.getEnum(key);
                if (configurationServerEntry != null) {
                    baseConfigHandlerConfigHandler.saveServerEntry(configurationServerEntry, String.valueOf(jsonObject.get(key)));
                } else {
                    // Enum valueOf throws IllegalArgumentException for an unknown name, whether
                    // the viewer value or the document type key; the handler below turns that
                    // exception into BAD_REQUEST.
                    InlineViewProvider inlineViewProvider = InlineViewProvider.valueOf(jsonObject.getString(key).trim());
                    DocumentType documentType = DocumentType.valueOf(key);
                    Map<DocumentType, InlineViewProvider> persistedProviders = openFileStore.getProviders();
                    // On first assignment the viewer is stored only if it is in the type's
                    // supported list; for example, a type supporting [A, B] sent C gets nothing
                    // stored.
                    if (!persistedProviders.containsKey(documentType)) {
                        Map<DocumentType, List<InlineViewProvider>> supportedProviderMap = InlineViewProvider.getSupportedDocTypeMap();
                        for (DocumentType docType : supportedProviderMap.keySet()) {
                            if (docType.equals(documentType)) {
                                List<InlineViewProvider> providers = supportedProviderMap.get(docType);
                                if (providers.contains(inlineViewProvider)) {
                                    openFileStore.setProvider(documentType, inlineViewProvider);
                                }
                            }
                        }
                    }
                    // For a type that already has a persisted viewer, the new one is stored
                    // whenever it differs; the supported-list check above applies only when no
                    // viewer was persisted yet.
                    for (DocumentType docType : persistedProviders.keySet()) {
                        if (docType.equals(documentType)) {
                            InlineViewProvider viewProvider = persistedProviders.get(docType);
                            if (!viewProvider.equals(inlineViewProvider)){
                                openFileStore.setProvider(documentType, inlineViewProvider);
                            }
                        }
                    }
                }
            } catch (JSONException | IllegalArgumentException ex) {
                // The first JSON or name error stops processing, so keys after it are never handled.
                logWarning("Failed to parse JSON file while saving open files in web configuration: " + ex.getMessage());
                return StatusCode.BAD_REQUEST;
            }
        }
        openFileStore.save();
        return StatusCode.OK;
    }

    @Override
    public JSONObject render(JSONObject jsonObject) {
        OpenFileStore openFileStore = new OpenFileStore(getController());
        try {
            for (DocumentType type : DocumentType.values()) {
                // Every DocumentType must have an entry in the supported map, because the list is
                // dereferenced directly; types with an empty list are left out of the output.
                if (!InlineViewProvider.getSupportedDocTypeMap().get(type).isEmpty()) {
                    InlineViewProvider selectedView = openFileStore.getProviders().get(type);
                    JSONObject docTypeContainer = new JSONObject();
                    JSONObject docPlayerObj = new JSONObject();
                    if (selectedView != null) {
                        //APPEND SELECTED FIRST
                        docPlayerObj.put(selectedView.name(), true);
                    } else {
                        // With no stored viewer, DOWNLOAD is the active choice; for supported [A,
                        // B] the result is {DOWNLOAD:true, A:false, B:false}, and with B selected
                        // it is {B:true, A:false, DOWNLOAD:false}.
                        docPlayerObj.put(DOWNLOAD_KEY, true);
                    }
                    List<InlineViewProvider> supportedViews = InlineViewProvider.getSupportedDocTypeMap().get(type);
                    for (InlineViewProvider provider : supportedViews) {
                        if (!provider.equals(selectedView)) {
                            docPlayerObj.put(provider.name(), false);
                        }
                    }
                    // The has check keeps a DOWNLOAD:true set above from being overwritten with
                    // false.
                    if (!docPlayerObj.has(DOWNLOAD_KEY)) {
                        docPlayerObj.put(DOWNLOAD_KEY, false);
                    }
                    docTypeContainer.put("select", docPlayerObj);
                    docTypeContainer.put(EXTENSIONS_KEY, type.getExtensions());
                    jsonObject.put(type.name(), docTypeContainer);
                }
            }
        } catch (JSONException ex) {
            // On a JSON error the object is returned with only the types written so far.
            logWarning("Failed to write JSON object while fetching open.files.in.web.configurations. Reason: " + ex.getMessage());
        }
        return jsonObject;
    }
}
