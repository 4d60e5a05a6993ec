// Stand-in for a Bukkit server (a Minecraft server is a host program that no registry serves).
// Run in a folder that has plugins/: it loads and enables each plugins/*.jar, runs each console line
// as a command on the main thread, and on "stop" or end of input disables the plug-ins and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;

    public Server(File pluginsFolder) {
        pluginManager = new PluginManager(this, pluginsFolder);
        // Each new Server replaces the static one, whereas Bukkit.setServer refuses to set a
        // second server.
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Runs the task on the main thread and waits for its result. */
    private <T> T sync(Callable<T> task) throws Exception {
        return scheduler.callSyncMethod(null, task).get();
    }

    private void setPluginsEnabled(boolean enabled) throws Exception {
        sync(() -> {
            pluginManager.getPlugins().forEach(plugin -> plugin.setEnabled(enabled));
            return null;
        });
    }

    public void enablePlugins() throws Exception {
        setPluginsEnabled(true);
    }

    public boolean dispatchCommand(CommandSender sender, String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        return sync(() -> {
            for (JavaPlugin plugin : pluginManager.getPlugins()) {
                PluginCommand command = plugin.getCommand(words[0]);
                // The executor is called directly, with no permission check, unlike Bukkit's
                // PluginCommand, which tests the sender's permission first.
                if (command != null && command.getExecutor() != null) {
                    return command.getExecutor().onCommand(sender, command, words[0],
                            Arrays.copyOfRange(words, 1, words.length));
                }
            }
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        });
    }

    public void shutdown() throws Exception {
        setPluginsEnabled(false);
        scheduler.shutdown();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File pluginsFolder = new File("plugins");
        Server server = new Server(pluginsFolder);
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.pluginManager.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()},
                    Server.class.getClassLoader()));
        }
        server.enablePlugins();
        CommandSender console = new CommandSender() {
            public boolean isOp() {
                return true;
            }

            public void sendMessage(String message) {
                System.out.println(message);
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.dispatchCommand(console, line);
            }
        }
        server.shutdown();
        System.exit(0);
    }
}
