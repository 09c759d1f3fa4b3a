/*
 * Builds the plugins named in the PLUGINS setting (comma-separated class names, each with a
 * public (Controller) constructor), starts and stops them, and switches single plugins on and off.
 * The PLUGINS setting holds the enabled ones. Plugin state listeners hear of every plugin that
 * started (true) or is about to stop (false), e.g. the web server, to take in the web parts of
 * plugins.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class PluginManager extends PFComponent {

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<BiConsumer<Plugin, Boolean>> stateListeners = new CopyOnWriteArrayList<>();

    public PluginManager(Controller controller) {
        super(controller);
    }

    /** Builds and starts each plugin of the PLUGINS setting. An unknown class is logged and skipped. */
    public void start() {
        for (String className : getPluginClassNames()) {
            Plugin plugin = initalizePlugin(className);
            if (plugin != null) {
                plugins.add(plugin);
                startPlugin(plugin);
            }
        }
        logInfo(enabled.size() + " of " + getPluginClassNames().size() + " plugins started");
    }

    /** Stops the running plugins, the last started first. */
    public void shutdown() {
        List<Plugin> running = new ArrayList<>(enabled);
        for (int i = running.size() - 1; i >= 0; i--) {
            stopPlugin(running.get(i));
        }
    }

    /**
     * Adds a listener called with each plugin (as registered, possibly a PluginWrapper) after it
     * started (true) or before it stops (false).
     */
    public void addPluginStateListener(BiConsumer<Plugin, Boolean> listener) {
        if (listener != null) {
            stateListeners.add(listener);
        }
    }

    public void removePluginStateListener(BiConsumer<Plugin, Boolean> listener) {
        stateListeners.remove(listener);
    }

    private void firePluginState(Plugin plugin, boolean started) {
        for (BiConsumer<Plugin, Boolean> listener : stateListeners) {
            try {
                listener.accept(plugin, started);
            } catch (RuntimeException e) {
                logSevere("Plugin state listener failed on " + plugin.getName() + ": " + e, e);
            }
        }
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /**
     * @return the plugin that is of the class, or wraps one that is. The wrapped plugin is
     *         returned then.
     */
    public Plugin findPluginByClass(Class<?> pluginClass) {
        for (Plugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return plugin;
            }
            if (plugin instanceof PluginWrapper
                && pluginClass.isInstance(((PluginWrapper) plugin).getDeligate())) {
                return ((PluginWrapper) plugin).getDeligate();
            }
        }
        return null;
    }

    public boolean isEnabled(Plugin plugin) {
        return plugin != null && enabled.contains(registered(plugin));
    }

    /** Starts or stops the plugin and adds its class to, or removes it from, PLUGINS. */
    public void setEnabled(Plugin plugin, boolean enable) {
        Plugin registered = registered(plugin);
        if (!plugins.contains(registered)) {
            plugins.add(registered);
        }
        Set<String> names = new LinkedHashSet<>(getPluginClassNames());
        if (enable) {
            startPlugin(registered);
            names.add(registered.getClass().getName());
        } else {
            stopPlugin(registered);
            names.remove(registered.getClass().getName());
        }
        ConfigurationEntry.PLUGINS.setValue(getController(), String.join(",", names));
        getController().saveConfig();
    }

    /** @return the registered plugin: the given one, or the wrapper that wraps it. */
    private Plugin registered(Plugin plugin) {
        for (Plugin candidate : plugins) {
            if (candidate instanceof PluginWrapper
                && ((PluginWrapper) candidate).getDeligate() == plugin) {
                return candidate;
            }
        }
        return plugin;
    }

    private List<String> getPluginClassNames() {
        List<String> names = new ArrayList<>();
        String value = ConfigurationEntry.PLUGINS.getValue(getController());
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private Plugin initalizePlugin(String className) {
        try {
            Class<?> pluginClass = Class.forName(className);
            return (Plugin) pluginClass.getConstructor(Controller.class)
                .newInstance(getController());
        } catch (ClassNotFoundException e) {
            logWarning("Plugin not found: " + className);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            logSevere("Unable to initialize plugin " + className + ": " + e, e);
        }
        return null;
    }

    private void startPlugin(Plugin plugin) {
        if (enabled.contains(plugin)) {
            return;
        }
        try {
            plugin.start();
            enabled.add(plugin);
            logInfo("Plugin started: " + plugin.getName());
        } catch (RuntimeException e) {
            logSevere("Unable to start plugin " + plugin.getName() + ": " + e, e);
            return;
        }
        firePluginState(plugin, true);
    }

    private void stopPlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        firePluginState(plugin, false);
        try {
            plugin.stop();
            logInfo("Plugin stopped: " + plugin.getName());
        } catch (RuntimeException e) {
            logSevere("Unable to stop plugin " + plugin.getName() + ": " + e, e);
        }
    }
}
