// Stand-in for a connected Minecraft player (the server's Player implementation); prints what the
// player is sent.
package standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

final class StandInPlayer implements Player {

    private final Host host;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private volatile boolean online = true;
    private volatile InventoryView view;

    StandInPlayer(Host host, String name, UUID uuid, InetSocketAddress address) {
        this.host = host;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean isOnline() { return online; }
    /**
     * Ignores the permission argument and returns whether Host counts this name as an op, so an op
     * passes every check and anyone else fails all, unlike Bukkit, where permission defaults and
     * attachments decide.
     */
    @Override public boolean hasPermission(String permission) { return host.isOp(name); }

    @Override
    public void sendMessage(String message) { Host.out("[msg " + name + "] " + Host.plain(message)); }

    @Override
    public void sendMessage(Component message) { Host.out("[msg " + name + "] " + Host.plain(message)); }

    @Override
    public void kick(Component message) {
        if (!online) return;
        Host.out("[kick " + name + "] " + Host.plain(message));
        host.disconnect(this);
    }

    void setOffline() {
        online = false;
        view = null;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(inventory, this);
        return view;
    }

    @Override public void closeInventory() { view = null; }
    @Override public InventoryView getOpenInventory() { return view; }
}
