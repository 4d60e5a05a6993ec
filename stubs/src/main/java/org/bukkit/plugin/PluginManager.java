// Stand-in for the Bukkit API (no registry serves it): loads plug-ins and delivers events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Server server;
    private final File pluginsFolder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public PluginManager(Server server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    /** Creates the plug-in that plugin.yml of the class loader names by its main class. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, name));
        plugins.put(name, plugin);
        return plugin;
    }

    public Collection<JavaPlugin> getPlugins() {
        return plugins.values();
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Registers each @EventHandler method with the HandlerList of its event class. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found and the plugin goes unused, while Bukkit also registers
        // non-public handlers and refuses a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) {
                continue;
            }
            try {
                method.setAccessible(true);
                ((HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null))
                        .register(listener, method);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(method + " takes no event with a getHandlerList", e);
            }
        }
    }

    public void callEvent(Event event) {
        // Any thread may call here, whereas Bukkit rejects a synchronous event fired off the main
        // thread.
        event.getHandlers().call(event);
    }
}
