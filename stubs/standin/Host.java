// Stand-in for the Paper server: a console host that loads BellGate from its plugin.yml beside the
// stand-in plug-ins (LuckPerms, FastLogin, BellMarket, BellHub) and takes one action a line.
// No worlds, entities or game logic. Tests drive it in-process.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import pl.evtara.bellgate.util.UuidUtil;

public final class Host {

    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());

    private final File folder;
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private boolean stopped;

    private Host(File folder) {
        this.folder = folder;
        this.server = new Server(new Console());
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        Host host = start(new File(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            host.run(line);
        }
        host.stop();
        System.exit(0);
    }

    /** Starts the server in folder; settings ("path=value") go into BellGate's config.yml first. */
    public static Host start(File folder, String... settings) throws Exception {
        Host host = new Host(folder);
        File dataFolder = new File(folder, "plugins/BellGate");
        if (settings.length > 0) {
            File cfgFile = new File(dataFolder, "config.yml");
            if (!cfgFile.exists()) {
                dataFolder.mkdirs();
                try (InputStream in = Host.class.getClassLoader().getResourceAsStream("config.yml")) {
                    Files.copy(in, cfgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(cfgFile);
            for (String s : settings) {
                int eq = s.indexOf('=');
                cfg.set(s.substring(0, eq), value(s.substring(eq + 1)));
            }
            cfg.save(cfgFile);
        }
        host.load(new LuckPermsStandIn(), "LuckPerms");
        host.load(new FastLoginStandIn(), "FastLogin");
        host.load(new BellMarketStandIn(), "BellMarket");
        host.load(new BellHubStandIn(), "BellHub");
        host.loadFromPluginYml();
        host.server.getScheduler().settle();
        return host;
    }

    private static Object value(String v) {
        if (v.equals("true") || v.equals("false")) return Boolean.parseBoolean(v);
        if (v.matches("-?\\d{1,9}")) return Integer.parseInt(v);
        return v;
    }

    private void load(JavaPlugin plugin, String name) {
        PluginDescriptionFile desc = new PluginDescriptionFile(name, "stand-in", plugin.getClass().getName(), Map.of());
        plugin.standInInit(server, desc, new File(folder, "plugins/" + name), logger(name));
        plugins.add(plugin);
        server.getPluginManager().enablePlugin(plugin);
    }

    @SuppressWarnings("unchecked")
    private void loadFromPluginYml() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = yml.get("name").toString();
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> commands.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(name, String.valueOf(yml.get("version")),
                yml.get("main").toString(), commands);
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain()).getDeclaredConstructor().newInstance();
        plugin.standInInit(server, desc, new File(folder, "plugins/" + name), logger(name));
        plugins.add(plugin);
        server.getPluginManager().enablePlugin(plugin);
    }

    private static Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                out("[" + name + "] " + r.getLevel().getName() + " " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    /** Prints a line of output (and keeps it for run). */
    public static void out(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    static String plain(String legacy) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    /** Runs one console action and returns the lines it printed. */
    public List<String> run(String line) throws Exception {
        int from = OUTPUT.size();
        act(line.trim());
        server.getScheduler().settle();
        synchronized (OUTPUT) {
            return new ArrayList<>(OUTPUT.subList(from, OUTPUT.size()));
        }
    }

    private void act(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#") || stopped) return;
        String[] parts = line.split("\\s+", 3);
        String action = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        String rest = parts.length > 2 ? parts[2] : "";
        switch (action) {
            case "join" -> join(arg, rest.isEmpty() ? "127.0.0.1" : rest);
            case "quit" -> withPlayer(arg, p -> disconnect((StandInPlayer) p));
            case "cmd" -> withPlayer(arg, p -> dispatch(p, rest));
            case "console" -> dispatch(server.getConsoleSender(), line.substring("console".length()).trim());
            case "chat" -> withPlayer(arg, p -> chat(p, rest));
            case "move" -> withPlayer(arg, p -> {
                // Bukkit's PlayerMoveEvent carries a from and a to location, but this one is built
                // from the player and a flag only.
                PlayerMoveEvent e = new PlayerMoveEvent(p, true);
                server.getPluginManager().callEvent(e);
                out("[move " + p.getName() + "] " + (e.isCancelled() ? "cancelled" : "ok"));
            });
            // Ops are kept here by lower-cased nick, while Paper keeps its op list by player UUID.
            case "op" -> ops.add(arg.toLowerCase());
            case "click" -> withPlayer(arg, p -> {
                InventoryView view = p.getOpenInventory();
                if (view == null) out("[inv " + p.getName() + "] none");
                else server.getPluginManager().callEvent(new InventoryClickEvent(view, Integer.parseInt(rest.trim())));
            });
            case "inv" -> withPlayer(arg, this::printInventory);
            case "wait" -> waitSeconds(Double.parseDouble(arg));
            case "fastlogin" -> FastLoginStandIn.fire(arg);
            case "lp" -> LuckPermsStandIn.describe(arg).forEach(Host::out);
            case "market" -> BellMarketStandIn.describe(arg).forEach(Host::out);
            case "hub" -> BellHubStandIn.handle(line.substring("hub".length()).trim()).forEach(Host::out);
            case "stop" -> stop();
            default -> out("[host] unknown action: " + action);
        }
    }

    private interface PlayerAction {
        void run(Player p) throws Exception;
    }

    private void withPlayer(String nick, PlayerAction action) throws Exception {
        Player p = server.getPlayerExact(nick);
        if (p == null) out("[host] " + nick + " is not online");
        else action.run(p);
    }

    private void join(String nick, String ip) throws Exception {
        // Each player gets the offline-mode UUID of its nick, which Paper does only when online
        // mode is off; otherwise Paper uses the account's UUID.
        UUID uuid = UuidUtil.offlineUuid(nick);
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(nick, address);
        server.getScheduler().runAsyncAndWait(() -> server.getPluginManager().callEvent(pre));
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            out("[kick " + nick + "] " + plain(pre.kickMessage()));
            return;
        }
        Player old = server.getPlayerExact(nick);
        if (old != null) old.kick(Component.text("You logged in from another location"));
        // The socket address always carries port 50000, whereas Paper reports the port the client
        // really connected from.
        StandInPlayer p = new StandInPlayer(this, nick, uuid, new InetSocketAddress(address, 50000));
        server.addPlayer(p);
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    void disconnect(StandInPlayer p) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(p));
        p.setOffline();
        server.removePlayer(p);
    }

    boolean isOp(String nick) {
        return ops.contains(nick.toLowerCase());
    }

    private void dispatch(CommandSender sender, String commandLine) {
        List<String> words = words(commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
        if (words.isEmpty()) return;
        String label = words.get(0);
        PluginCommand cmd = null;
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && (cmd = plugin.getCommand(label)) != null) break;
        }
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = words.subList(1, words.size()).toArray(new String[0]);
        try {
            cmd.execute(sender, label, args);
        } catch (Throwable t) {
            // Here only the plugin's logger hears of the failure; Paper also sends the sender a
            // red message saying an internal error occurred.
            cmd.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "': " + t, t);
        }
    }

    /** Splits on spaces; a double-quoted part may hold spaces (the quotes are dropped). */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : text.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) words.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) words.add(cur.toString());
        return words;
    }

    private void chat(Player p, String text) throws Exception {
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        server.getScheduler().runAsyncAndWait(() -> server.getPluginManager().callEvent(e));
        // The message is printed once on the host rather than rendered and sent to each viewer as
        // Paper does.
        if (!e.isCancelled()) out("[chat " + p.getName() + "] " + text);
    }

    private void printInventory(Player p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            out("[inv " + p.getName() + "] none");
            return;
        }
        Inventory inv = view.getTopInventory();
        out("[inv " + p.getName() + "] " + plain(inv.title()));
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            StringBuilder sb = new StringBuilder("  " + slot + ": ");
            Component name = item.getItemMeta().displayName();
            sb.append(name == null ? item.getType().name() : plain(name));
            List<Component> lore = item.getItemMeta().lore();
            if (lore != null) lore.forEach(l -> sb.append(" | ").append(plain(l)));
            out(sb.toString());
        }
    }

    private void waitSeconds(double seconds) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Ticks are driven here by this loop, one per 50 ms of wall time (20 a second), not by a
        // server loop running on its own as in Paper; for example, wait 1.5 runs 30 ticks.
        long ticks = Math.round(seconds * 20);
        for (long i = 1; i <= ticks; i++) {
            long sleep = start + i * 50 - System.currentTimeMillis();
            if (sleep > 0) Thread.sleep(sleep);
            server.getScheduler().tick();
        }
    }

    /** Disables the plug-ins, BellGate first, and stops the scheduler. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        List<JavaPlugin> reverse = new ArrayList<>(plugins);
        Collections.reverse(reverse);
        for (JavaPlugin plugin : reverse) server.getPluginManager().disablePlugin(plugin);
        server.getScheduler().shutdown();
    }

    /** The console sender: prints what it is sent. */
    private static final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) {
            Arrays.stream(message.split("\n")).forEach(l -> out("[console] " + plain(l)));
        }
        @Override public void sendMessage(Component message) { out("[console] " + plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
    }
}
