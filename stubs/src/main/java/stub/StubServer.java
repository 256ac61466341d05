// Stand-in for a Minecraft server: a console server that loads the jars in plugins/ as a server does,
// ticks their scheduled tasks 20 times a second on its main thread, and runs console lines.
// Start it in a server folder: java -jar bukkit-stub-1.0.jar
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StubServer implements Server, BanList, BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Ban> bans = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private boolean running = true;

    private record Ban(String reason, Date expires) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }
    };

    public StubServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StubServer server = new StubServer(new File("."), System.out);
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LOGGER.warning("Console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.print("Done! Lines: join NAME IP [PERMISSION...] | as NAME COMMAND [ARGS...] | COMMAND [ARGS...] | stop");
        long nextTick = System.currentTimeMillis();
        while (server.running) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                server.dispatch(line);
            } else {
                server.tick();
                nextTick += 50;
            }
        }
        System.exit(0);
    }

    // Loads each jar in plugins/ with its own class loader, as a server does
    public void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                enablePlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
    }

    // Reads plugin.yml from the loader, creates the main class and enables it with plugins/<name>/ as data folder
    public JavaPlugin enablePlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        plugins.add(plugin);
        print("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    // Runs one console line on the main thread
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equalsIgnoreCase("stop")) {
                plugins.forEach(plugin -> plugin.setEnabled(false));
                running = false;
            } else if (words[0].equalsIgnoreCase("join") && words.length > 2) {
                join(words[1], words[2], Set.of(Arrays.copyOfRange(words, 3, words.length)));
            } else if (words[0].equalsIgnoreCase("as") && words.length > 2) {
                Player player = getPlayer(words[1]);
                if (player == null) {
                    print(words[1] + " is not online");
                } else {
                    runCommand(player, Arrays.copyOfRange(words, 2, words.length));
                }
            } else if (!words[0].isEmpty()) {
                runCommand(console, words);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error running '" + line + "'", e);
        }
    }

    private void join(String name, String ip, Set<String> permissions) throws IOException {
        Ban ban = bans.get(name.toLowerCase());
        if (ban != null && (ban.expires() == null || ban.expires().after(new Date()))) {
            print(name + " is banned" + (ban.expires() == null ? "" : " until " + ban.expires()) + ": " + ban.reason());
            return;
        }
        // The port is always 25565 in this stub, whereas a real server gives the address the
        // client connected from, with its own port.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        Player player = new Player() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean hasPermission(String permission) {
                // Only the permissions named on the join line count here; on a real server,
                // defaults from plugin.yml and operator status also grant permissions.
                return permissions.contains(permission);
            }

            @Override
            public void sendMessage(String message) {
                print("[to " + name + "] " + message);
            }

            @Override
            public InetSocketAddress getAddress() {
                return address;
            }

            @Override
            public void kickPlayer(String message) {
                players.remove(name.toLowerCase());
                print(name + " was kicked: " + message);
            }
        };
        players.put(name.toLowerCase(), player);
        print(name + " joined from " + ip);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void runCommand(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : plugins) {
            // Only a command's own name matches in this stub; a real server also accepts its
            // aliases and the plugin-prefixed form.
            PluginCommand command = plugin.getCommand(words[0].toLowerCase());
            if (command != null) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    // Runs the tasks due at the next tick; called 20 times a second
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.due <= currentTick) {
                    due.add(task);
                    task.due = currentTick + task.period;
                    if (task.period <= 0) {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A scheduled task threw an exception", e);
            }
        }
    }

    // Console output, with the colour codes left out
    public void print(String text) {
        out.println(ChatColor.stripColor(text));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        synchronized (tasks) {
            Task scheduled = new Task(task, currentTick + Math.max(1, delay), period);
            tasks.add(scheduled);
            return scheduled;
        }
    }

    @Override
    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(target.toLowerCase(), new Ban(reason, expires));
        print("Banned " + target + (expires == null ? " for good" : " until " + expires) + ": " + reason);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        // The type is ignored; Bukkit keeps name and IP bans in separate lists.
        return this;
    }

    @Override
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here; a real server reports its online-mode setting.
        return false;
    }

    @Override
    public String getVersion() {
        // A fixed text; a real server reports its own build and game version.
        return "1.0";
    }

    @Override
    public String getName() {
        return "StubServer";
    }
}
