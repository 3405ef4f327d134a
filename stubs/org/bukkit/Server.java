// Stand-in for the Paper API (org.bukkit.Server, an interface there): the one server the host runs.
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final ConsoleCommandSender console;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();

    public Server(ConsoleCommandSender console) {
        this.console = console;
        // The thread that builds this Server becomes the scheduler's main thread, and
        // isPrimaryThread is true only on that thread.
        this.scheduler = new BukkitScheduler(Thread.currentThread());
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public boolean isPrimaryThread() { return scheduler.isMainThread(); }

    public Player getPlayer(UUID id) { return players.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : players.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(owner, size, title);
    }

    /** Host side: a player joins or leaves the online list. */
    public void addPlayer(Player p) { players.put(p.getUniqueId(), p); }

    /**
     * Players are keyed by UUID, so adding a player whose UUID is already present replaces the
     * earlier one, and getPlayerExact then finds only the new one.
     */
    public void removePlayer(Player p) { players.remove(p.getUniqueId()); }
}
