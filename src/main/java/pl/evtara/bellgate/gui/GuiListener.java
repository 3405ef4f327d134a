/*
 * Handles clicks, drags and chat for the admin inventory GUIs and turns them into account, VIP,
 * blacklist and IP-ban changes. onClick recognises a GUI by its GuiHolder, cancels the click and
 * routes it by holder type to one handler per screen. Each handler compares the raw slot with
 * AdminGui's slot constants or indexes into the holder's page keys. Repository and VIP calls run
 * off the main thread through async, and results come back through back and reopen, which schedule
 * work on the main thread. Adding an account takes two steps: startAdd puts the player in
 * pendingAdd, and onChat consumes their next chat message as the nick.
 */
package pl.evtara.bellgate.gui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.auth.PasswordHasher;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.util.Msg;
import pl.evtara.bellgate.util.UuidUtil;
import pl.evtara.bellgate.vip.VipService;

public class GuiListener implements Listener {

    private final Plugin plugin;
    private final AccountRepository repo;
    private final SecurityRepository security;
    private final VipService vip;
    private final AdminGui gui;
    private final BellConfig cfg;
    private final PasswordHasher hasher;

    /**
     * UUIDs of players who clicked the add button and whose next chat message is read as a new
     * nick; a concurrent set because onChat runs on the async chat thread while startAdd adds from
     * the main thread.
     */
    private final Set<UUID> pendingAdd = ConcurrentHashMap.newKeySet();

    public GuiListener(Plugin plugin, AccountRepository repo, SecurityRepository security,
                       VipService vip, AdminGui gui, BellConfig cfg, PasswordHasher hasher) {
        this.plugin = plugin;
        this.repo = repo;
        this.security = security;
        this.vip = vip;
        this.gui = gui;
        this.cfg = cfg;
        this.hasher = hasher;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        Inventory top = e.getView().getTopInventory();
        // Only inventories whose top holder is a GuiHolder belong to these screens; any other
        // inventory is left alone, not even cancelled, and so is a click by a non-player entity.
        if (!(top.getHolder() instanceof GuiHolder holder)) return;
        if (!(e.getWhoClicked() instanceof Player player)) return;
        int slot = e.getRawSlot();
        // Cancelled so no item can be taken from or placed into a GUI slot, also by a shift-click
        // in the player's own inventory (as onDrag does for drags).
        e.setCancelled(true);
        // Clicks outside the top inventory do nothing more. This covers the player's own inventory
        // and the negative raw slot for clicks outside the window.
        if (slot < 0 || slot >= top.getSize()) return;
        // Each holder type maps to one handler, and each handler receives a raw slot already known
        // to lie inside the top inventory.
        switch (holder.getType()) {
            case LIST -> handleList(player, holder, slot);
            case ACTION -> handleAction(player, holder, slot);
            case BLACKLIST -> handleBlacklist(player, holder, slot);
            case IP_BANS -> handleIpBans(player, holder, slot);
            case LOGIN_LOG -> handleLoginLog(player, holder, slot);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag is cancelled whole, even if it only touches the player's own slots, because a
        // single drag can spread items into the top inventory as well.
        if (e.getView().getTopInventory().getHolder() instanceof GuiHolder) {
            e.setCancelled(true);
        }
    }

    /**
     * Fixed control slots are checked first; a slot that matches no control and lies below
     * PAGE_SIZE is an entry whose index into the page keys gives the nick to open, so slot 3 with
     * five keys opens the fourth key and slot 7 with five keys does nothing.
     */
    private void handleList(Player player, GuiHolder holder, int slot) {
        if (slot == AdminGui.LIST_CLOSE) {
            player.closeInventory();
            return;
        }
        if (slot == AdminGui.LIST_ADD) {
            startAdd(player);
            return;
        }
        if (slot == AdminGui.LIST_LANG) {
            toggleLanguage(player, holder.getPage());
            return;
        }
        if (slot == AdminGui.LIST_BANS) {
            gui.openBlacklist(player, 0);
            return;
        }
        if (slot == AdminGui.LIST_IP_BANS) {
            gui.openIpBans(player, 0);
            return;
        }
        if (slot == AdminGui.LIST_LOGS) {
            gui.openLoginLogs(player, 0);
            return;
        }
        if (slot == AdminGui.LIST_PREV) {
            // Previous is ignored on page 0 so the page never goes negative here; next is sent as
            // page + 1 with no upper check in this class.
            if (holder.getPage() > 0) gui.openList(player, holder.getPage() - 1);
            return;
        }
        if (slot == AdminGui.LIST_NEXT) {
            gui.openList(player, holder.getPage() + 1);
            return;
        }
        if (slot < AdminGui.PAGE_SIZE && holder.getPageKeys() != null && slot < holder.getPageKeys().size()) {
            gui.openAction(player, holder.getPageKeys().get(slot));
        }
    }

    /**
     * Clicking a blacklist entry removes that nick from the nick blacklist at once, then reopens
     * the same page.
     */
    private void handleBlacklist(Player player, GuiHolder holder, int slot) {
        if (slot == AdminGui.SUB_BACK) { gui.openList(player, 0); return; }
        if (slot == AdminGui.LIST_PREV) {
            if (holder.getPage() > 0) gui.openBlacklist(player, holder.getPage() - 1);
            return;
        }
        if (slot == AdminGui.LIST_NEXT) { gui.openBlacklist(player, holder.getPage() + 1); return; }
        if (slot < AdminGui.PAGE_SIZE && holder.getPageKeys() != null && slot < holder.getPageKeys().size()) {
            String nick = holder.getPageKeys().get(slot);
            // The nick is taken from the holder before going async, and the page is read again
            // when the task ends so the refreshed view stays on that page.
            async(() -> {
                boolean removed = repo.removeBlacklist(nick);
                back(player, removed ? cfg.lang().get("gui.unbanned", "nick", nick)
                        : cfg.lang().get("gui.unbanFailed", "nick", nick));
                gui.openBlacklist(player, holder.getPage());
            });
        }
    }

    /**
     * Same layout as the blacklist screen, but each entry key is an IP and clicking it lifts that
     * IP ban.
     */
    private void handleIpBans(Player player, GuiHolder holder, int slot) {
        if (slot == AdminGui.SUB_BACK) { gui.openList(player, 0); return; }
        if (slot == AdminGui.LIST_PREV) {
            if (holder.getPage() > 0) gui.openIpBans(player, holder.getPage() - 1);
            return;
        }
        if (slot == AdminGui.LIST_NEXT) { gui.openIpBans(player, holder.getPage() + 1); return; }
        if (slot < AdminGui.PAGE_SIZE && holder.getPageKeys() != null && slot < holder.getPageKeys().size()) {
            String ip = holder.getPageKeys().get(slot);
            async(() -> {
                boolean removed = security.removeIpBan(ip);
                back(player, removed ? cfg.lang().get("gui.ipUnbanned", "ip", ip)
                        : cfg.lang().get("gui.ipUnbanFailed", "ip", ip));
                gui.openIpBans(player, holder.getPage());
            });
        }
    }

    /**
     * Clicking a log entry bans its IP, storing the entry's nick and the clicking admin with the
     * ban.
     */
    private void handleLoginLog(Player player, GuiHolder holder, int slot) {
        if (slot == AdminGui.SUB_BACK) { gui.openList(player, 0); return; }
        if (slot == AdminGui.LIST_PREV) {
            if (holder.getPage() > 0) gui.openLoginLogs(player, holder.getPage() - 1);
            return;
        }
        if (slot == AdminGui.LIST_NEXT) { gui.openLoginLogs(player, holder.getPage() + 1); return; }
        if (slot < AdminGui.PAGE_SIZE && holder.getPageKeys() != null && slot < holder.getPageKeys().size()) {
            // key format: "ip;nick"
            String key = holder.getPageKeys().get(slot);
            int semi = key.indexOf(';');
            // semi is -1 without a separator and 0 when the IP part is empty, and both are
            // skipped; for key "x;y" ip is "x" and nick is "y", and anything after the first
            // semicolon stays in the nick.
            if (semi <= 0) return;
            String ip = key.substring(0, semi);
            String nick = key.substring(semi + 1);
            async(() -> {
                // An IP that is already banned is only reported, so repeated clicks add no second
                // ban.
                if (security.isIpBlacklisted(ip)) {
                    back(player, cfg.lang().get("gui.ipAlreadyBanned", "ip", ip));
                } else {
                    security.addIpBan(ip, "manual-from-log:" + nick, "gui:" + player.getName(), nick);
                    back(player, cfg.lang().get("gui.ipBannedManual", "ip", ip));
                }
                gui.openLoginLogs(player, holder.getPage());
            });
        }
    }

    /**
     * Any language value other than en, in any case, switches to en, and en switches to pl; the
     * setter is reached only when the plugin is a BellGate, but the list is reopened on the same
     * page either way.
     */
    private void toggleLanguage(Player player, int page) {
        if (plugin instanceof BellGate bg) {
            String next = "en".equalsIgnoreCase(cfg.language()) ? "pl" : "en";
            bg.setLanguage(next);
        }
        gui.openList(player, page);
    }

    /**
     * The target nick comes from the action screen's holder; every slot except back starts an
     * async task, and unknown slots do nothing.
     */
    private void handleAction(Player player, GuiHolder holder, int slot) {
        String nick = holder.getTargetNick();
        switch (slot) {
            case AdminGui.ACT_GRANT -> async(() -> {
                vip.grant(nick, cfg.vipDays(), "gui:" + player.getName());
                back(player, cfg.lang().get("gui.vipGranted", "nick", nick, "days", cfg.vipDays()));
                reopen(player, nick);
            });
            case AdminGui.ACT_REVOKE -> async(() -> {
                vip.revoke(nick);
                back(player, cfg.lang().get("gui.vipRevoked", "nick", nick));
                reopen(player, nick);
            });
            case AdminGui.ACT_DELETE -> async(() -> {
                boolean removed = repo.delete(nick);
                back(player, removed ? cfg.lang().get("gui.removed", "nick", nick)
                        : cfg.lang().get("gui.removeFailed", "nick", nick));
                plugin.getServer().getScheduler().runTask(plugin, () -> gui.openList(player, 0));
            });
            case AdminGui.ACT_BAN -> async(() -> { // blacklist, block known IPs, delete account
                // The account is loaded first because its Discord ID and registration IP feed the
                // blacklist entry and the IP lookup, and the row is deleted only after both have
                // been used.
                Optional<BellAccount> opt = repo.findByNick(nick);
                if (opt.isEmpty()) {
                    back(player, cfg.lang().get("gui.gone"));
                    plugin.getServer().getScheduler().runTask(plugin, () -> gui.openList(player, 0));
                    return;
                }
                BellAccount acc = opt.get();
                String discordId = acc.getDiscordId();
                repo.addBlacklist(nick, discordId, "gui:" + player.getName());
                int ipBlocked = 0;
                if (cfg.blockKnownIpsOnAccountBan()) {
                    // ipBlocked counts only IPs newly banned here, so three known IPs with one
                    // already banned put 2 into the banned message.
                    List<String> ips = security.findIpsForNick(nick, acc.getRegIp(), 100);
                    for (String ip : ips) {
                        if (!security.isIpBlacklisted(ip)) {
                            security.addIpBan(ip, "account-ban:" + nick, "gui:" + player.getName(), nick);
                            ipBlocked++;
                        }
                    }
                }
                repo.delete(nick);
                back(player, cfg.lang().get("gui.banned", "nick", nick, "ips", ipBlocked));
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The kick runs on the main thread and reaches only a player online under
                    // exactly this nick.
                    Player target = plugin.getServer().getPlayerExact(nick);
                    if (target != null) target.kick(Msg.of(cfg.lang().get("banned")));
                    gui.openList(player, 0);
                });
            });
            case AdminGui.ACT_BACK -> gui.openList(player, 0);
            default -> { }
        }
    }

    /**
     * The inventory is closed so the player can type in chat, where onChat takes the next message.
     */
    private void startAdd(Player player) {
        player.closeInventory();
        pendingAdd.add(player.getUniqueId());
        player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.lang().get("gui.addPrompt")));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player player = e.getPlayer();
        // remove both tests and clears the flag, so each prompt consumes exactly one message,
        // valid or not; cancelling the event keeps the typed nick out of public chat.
        if (!pendingAdd.remove(player.getUniqueId())) return;
        e.setCancelled(true);

        String input = PlainTextComponentSerializer.plainText()
                .serialize(e.message()).trim();
        if (input.equalsIgnoreCase("anuluj") || input.equalsIgnoreCase("cancel")) {
            back(player, cfg.lang().get("gui.addCancelled"));
            gui.openList(player, 0);
            return;
        }
        // Nicks must be 3 to 16 letters, digits or underscores: Steve_01 passes, while ab or Ste
        // ve fail.
        if (!input.matches("[A-Za-z0-9_]{3,16}")) {
            back(player, cfg.lang().get("gui.addInvalid"));
            gui.openList(player, 0);
            return;
        }

        async(() -> {
            if (repo.exists(input)) {
                back(player, cfg.lang().get("gui.addExists", "nick", input));
                gui.openList(player, 0);
                return;
            }
            // The plain password exists only in memory and in the addDone message to the admin;
            // the account stores its hash, an offline UUID derived from the nick, LEGACY status
            // and the current time as registration time.
            String pass = hasher.randomPassword(10);
            BellAccount a = new BellAccount();
            a.setMcNick(input);
            a.setOfflineUuid(UuidUtil.offlineUuid(input));
            a.setPassHash(hasher.hash(pass));
            a.setStatus(AccountStatus.LEGACY);
            a.setRegisteredAt(System.currentTimeMillis());
            repo.insert(a);
            back(player, cfg.lang().get("gui.addDone", "nick", input, "password", pass));
            gui.openList(player, 0);
        });
    }

    /**
     * Work run here reaches the player only through back or reopen, which hop back to the main
     * thread.
     */
    private void async(Runnable r) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, r);
    }

    private void reopen(Player player, String nick) {
        plugin.getServer().getScheduler().runTask(plugin, () -> gui.openAction(player, nick));
    }

    /**
     * The message is scheduled on the main thread, so this may be called from async tasks.
     */
    private void back(Player player, String text) {
        plugin.getServer().getScheduler().runTask(plugin,
                () -> player.sendMessage(Msg.prefixed(cfg.prefix(), text)));
    }
}
