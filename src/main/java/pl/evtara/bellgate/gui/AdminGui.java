/*
 * Builds the admin panels as 54-slot chest inventories: the paged account list, the paged
 * blacklist, the IP ban registry and the login log, plus a 27-slot action menu for a single
 * account. Each public open method runs its repository queries in an asynchronous scheduler task
 * and then schedules the matching build method on the server thread, which creates and opens the
 * inventory. Every build method creates a GuiHolder that records the view type, the clamped page,
 * and either the target nick or a list of row keys. The row keys are stored in slot order, so slot
 * i on the current page matches key i.
 */
package pl.evtara.bellgate.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.config.LangManager;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.model.BlacklistEntry;
import pl.evtara.bellgate.model.IpBanEntry;
import pl.evtara.bellgate.model.LoginLogEntry;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.util.Msg;

/**
 * GUI administratora: lista kont gracza z menu dostępnym po kliknięciu nicka.
 *
 * <p>Wszystkie operacje na bazie (odczyt listy/konta) idą w wątku asynchronicznym,
 * a na minecraftowym wątku serwera otwierany jest tylko ekwipunek.
 */
public class AdminGui {

    /** Liczba pozycji kont na jednej stronie listy. */
    public static final int PAGE_SIZE = 45; // 5 wierszy po 9

    // sloty listy
    public static final int LIST_PREV = 45;
    /**
     * The list view's bottom row holds slots 45 to 53: previous 45, blacklist 46, IP bans 47, the
     * total-count book at the hard-coded slot 48, close 49, add 50, logs 51, language 52 and next
     * 53. The content rows hold slots 0 to 44, which is exactly PAGE_SIZE.
     */
    public static final int LIST_CLOSE = 49;
    public static final int LIST_ADD = 50;
    public static final int LIST_LANG = 52;
    public static final int LIST_NEXT = 53;
    /** Przycisk otwierający czarną listę (panel-blacklist). */
    public static final int LIST_BANS = 46;
    /** Przycisk otwierający rejestr zbanowanych adresów IP (panel-ipbans). */
    public static final int LIST_IP_BANS = 47;
    /** Przycisk otwierający rejestr logowań. */
    public static final int LIST_LOGS = 51;

    // sloty menu akcji
    public static final int ACT_INFO = 4;
    /**
     * Slots in the 27-slot action menu: slot 4 is the centre of the top row, 11 and 15 are in the
     * middle row, 20 and 24 are in the bottom row, and 26 is the last slot.
     */
    public static final int ACT_GRANT = 11;
    public static final int ACT_REVOKE = 15;
    public static final int ACT_DELETE = 20;
    public static final int ACT_BAN = 24;
    public static final int ACT_BACK = 26;

    // słot powrotu z podpaneli rejestrów do listy kont
    public static final int SUB_BACK = 49;

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared. It is only reached from
     * the build and item methods, and those run inside runTask on the server thread. It formats
     * using the JVM default time zone.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private final Plugin plugin;
    private final AccountRepository repo;
    /**
     * Supplies the blacklist, IP ban and login log data, and the two counters shown on the list
     * view's buttons.
     */
    private final SecurityRepository security;
    private final BellConfig cfg;

    public AdminGui(Plugin plugin, AccountRepository repo, SecurityRepository security, BellConfig cfg) {
        this.plugin = plugin;
        this.repo = repo;
        this.security = security;
        this.cfg = cfg;
    }

    /**
     * The language is read through cfg on every call rather than stored, so each build uses
     * whatever cfg.lang() returns at that moment.
     */
    private LangManager lang() {
        return cfg.lang();
    }

    /**
     * Otwiera stronę listy kont. Odczyt z bazy asynchroniczny, otwarcie
     * ekwipunku na wątku serwera. Licznik wpisów czarnej listy i zbanowanych adresów
     * odświeżany asynchronicznie razem z listą.
     */
    public void openList(Player player, int page) {
        // The three queries run one after another inside a single asynchronous task. The results
        // are then handed to the server thread, because Bukkit inventories must be created and
        // opened there.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<BellAccount> all = repo.findAll(2000);
            int banCount = security.countBlacklist();
            int ipBanCount = security.countIpBans();
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> buildList(player, all, page, banCount, ipBanCount));
        });
    }

    /** Otwiera menu akcji dla konta o podanym nicku (asynchronicznie odczytuje konto). */
    public void openAction(Player player, String nick) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<BellAccount> acc = repo.findByNick(nick);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The account can disappear between the click and the read. In that case the admin
                // gets a message and is sent back to the first list page instead of an empty menu.
                if (acc.isEmpty()) {
                    player.sendMessage(Msg.prefixed(cfg.prefix(), lang().get("gui.gone")));
                    openList(player, 0);
                } else {
                    buildAction(player, acc.get());
                }
            });
        });
    }

    /** Otwiera stronę czarnej listy. */
    public void openBlacklist(Player player, int page) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<BlacklistEntry> all = security.findAllBlacklist(500);
            plugin.getServer().getScheduler().runTask(plugin, () -> buildBlacklist(player, all, page));
        });
    }

    /** Otwiera stronę rejestru zbanowanych adresów IP. */
    public void openIpBans(Player player, int page) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<IpBanEntry> all = security.findAllIpBans(500);
            plugin.getServer().getScheduler().runTask(plugin, () -> buildIpBans(player, all, page));
        });
    }

    /** Otwiera stronę rejestru ostatnich logowań. */
    public void openLoginLogs(Player player, int page) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<LoginLogEntry> all = security.findRecentLogs(500);
            plugin.getServer().getScheduler().runTask(plugin, () -> buildLoginLogs(player, all, page));
        });
    }

    // ---------------------------------------------------------------- widoki

    private void buildList(Player player, List<BellAccount> all, int page, int banCount, int ipBanCount) {
        // Pagination clamps the page number; the other three build methods repeat the same logic.
        // Example: 100 accounts give ceil(100/45) = 3 pages. A requested page of 7 is clamped to
        // 2, giving from 90 and to 100, so 10 items go into slots 0 to 9. An empty list still
        // gives 1 page with nothing placed.
        int pages = Math.max(1, (int) Math.ceil(all.size() / (double) PAGE_SIZE));
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, all.size());

        List<String> nicks = new ArrayList<>();
        // The holder keeps a reference to the nicks list, so the entries added in the loop below
        // become visible through it. createInventory needs the holder first, so the inventory is
        // attached to it afterwards with setInventory.
        GuiHolder holder = new GuiHolder(GuiHolder.Type.LIST, page, null, nicks);
        Inventory inv = Bukkit.createInventory(holder, 54,
                lang().colorize(lang().get("gui.listTitle", "page", page + 1, "pages", pages)));
        holder.setInventory(inv);

        int slot = 0;
        for (int i = from; i < to; i++) {
            BellAccount acc = all.get(i);
            // Slots are filled from 0 in the same order that nicks are added, which keeps each
            // slot index equal to its key index.
            inv.setItem(slot++, accountItem(acc, true));
            nicks.add(acc.getMcNick());
        }

        // The previous arrow appears only after the first page, and the next arrow only before the
        // last one. Otherwise the slot stays empty.
        if (page > 0) {
            inv.setItem(LIST_PREV, simple(Material.ARROW, lang().get("gui.prevPage")));
        }
        inv.setItem(LIST_CLOSE, simple(Material.BARRIER, lang().get("gui.close")));
        inv.setItem(LIST_ADD, simple(Material.EMERALD, lang().get("gui.addPlayer"),
                lang().get("gui.addPlayerLore")));
        inv.setItem(LIST_LANG, simple(Material.NAME_TAG,
                lang().get("gui.language", "lang", cfg.language().toUpperCase()),
                lang().get("gui.languageLore")));
        if (page < pages - 1) {
            inv.setItem(LIST_NEXT, simple(Material.ARROW, lang().get("gui.nextPage")));
        }
        // The count is the size of the fetched list, which can differ from the number of rows
        // stored.
        inv.setItem(48, simple(Material.BOOK, lang().get("gui.totalAccounts", "count", all.size())));
        inv.setItem(LIST_BANS, simple(Material.WITHER_SKELETON_SKULL,
                lang().get("gui.openBans", "count", banCount),
                lang().get("gui.openBansLore")));
        inv.setItem(LIST_IP_BANS, simple(Material.REDSTONE_BLOCK,
                lang().get("gui.openIpBans", "count", ipBanCount),
                lang().get("gui.openIpBansLore")));
        inv.setItem(LIST_LOGS, simple(Material.WRITABLE_BOOK,
                lang().get("gui.openLogs"),
                lang().get("gui.openLogsLore")));

        player.openInventory(inv);
    }

    private void buildBlacklist(Player player, List<BlacklistEntry> all, int page) {
        int pages = Math.max(1, (int) Math.ceil(all.size() / (double) PAGE_SIZE));
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, all.size());

        List<String> keys = new ArrayList<>();
        // The targetNick is null here. The keys are the lower-cased nicks taken from the entries.
        GuiHolder holder = new GuiHolder(GuiHolder.Type.BLACKLIST, page, null, keys);
        Inventory inv = Bukkit.createInventory(holder, 54,
                lang().colorize(lang().get("gui.bansTitle", "page", page + 1, "pages", pages)));
        holder.setInventory(inv);

        int slot = 0;
        for (int i = from; i < to; i++) {
            BlacklistEntry e = all.get(i);
            inv.setItem(slot++, blacklistItem(e));
            keys.add(e.getNickLower());
        }

        if (page > 0) {
            inv.setItem(LIST_PREV, simple(Material.ARROW, lang().get("gui.prevPage")));
        }
        inv.setItem(SUB_BACK, simple(Material.ARROW, lang().get("gui.backAccounts")));
        if (page < pages - 1) {
            inv.setItem(LIST_NEXT, simple(Material.ARROW, lang().get("gui.nextPage")));
        }
        inv.setItem(48, simple(Material.BOOK, lang().get("gui.bansTotal", "count", all.size())));

        player.openInventory(inv);
    }

    private void buildIpBans(Player player, List<IpBanEntry> all, int page) {
        int pages = Math.max(1, (int) Math.ceil(all.size() / (double) PAGE_SIZE));
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, all.size());

        List<String> keys = new ArrayList<>();
        GuiHolder holder = new GuiHolder(GuiHolder.Type.IP_BANS, page, null, keys);
        Inventory inv = Bukkit.createInventory(holder, 54,
                lang().colorize(lang().get("gui.ipBansTitle", "page", page + 1, "pages", pages)));
        holder.setInventory(inv);

        int slot = 0;
        for (int i = from; i < to; i++) {
            IpBanEntry e = all.get(i);
            inv.setItem(slot++, ipBanItem(e));
            // The key for each row is the banned IP address itself.
            keys.add(e.getIp());
        }

        if (page > 0) {
            inv.setItem(LIST_PREV, simple(Material.ARROW, lang().get("gui.prevPage")));
        }
        inv.setItem(SUB_BACK, simple(Material.ARROW, lang().get("gui.backAccounts")));
        if (page < pages - 1) {
            inv.setItem(LIST_NEXT, simple(Material.ARROW, lang().get("gui.nextPage")));
        }
        inv.setItem(48, simple(Material.BOOK, lang().get("gui.ipBansTotal", "count", all.size())));

        player.openInventory(inv);
    }

    private void buildLoginLogs(Player player, List<LoginLogEntry> all, int page) {
        int pages = Math.max(1, (int) Math.ceil(all.size() / (double) PAGE_SIZE));
        page = Math.max(0, Math.min(page, pages - 1));
        int from = page * PAGE_SIZE;
        int to = Math.min(from + PAGE_SIZE, all.size());

        List<String> keys = new ArrayList<>();
        GuiHolder holder = new GuiHolder(GuiHolder.Type.LOGIN_LOG, page, null, keys);
        Inventory inv = Bukkit.createInventory(holder, 54,
                lang().colorize(lang().get("gui.logsTitle", "page", page + 1, "pages", pages)));
        holder.setInventory(inv);

        int slot = 0;
        for (int i = from; i < to; i++) {
            LoginLogEntry e = all.get(i);
            inv.setItem(slot++, logItem(e));
            // klucz wiersza: IP i nick rozdzielone średnikiem
            keys.add(e.getIp() + ";" + e.getNick());
        }

        if (page > 0) {
            inv.setItem(LIST_PREV, simple(Material.ARROW, lang().get("gui.prevPage")));
        }
        inv.setItem(SUB_BACK, simple(Material.ARROW, lang().get("gui.backAccounts")));
        if (page < pages - 1) {
            inv.setItem(LIST_NEXT, simple(Material.ARROW, lang().get("gui.nextPage")));
        }
        inv.setItem(48, simple(Material.BOOK, lang().get("gui.logsTotal", "count", all.size())));

        player.openInventory(inv);
    }

    private void buildAction(Player player, BellAccount acc) {
        // The action menu has no page keys (null), and its page is fixed at 0. The account is
        // identified only by the target nick.
        GuiHolder holder = new GuiHolder(GuiHolder.Type.ACTION, 0, acc.getMcNick(), null);
        Inventory inv = Bukkit.createInventory(holder, 27,
                lang().colorize(lang().get("gui.actionTitle", "nick", acc.getMcNick())));
        holder.setInventory(inv);

        inv.setItem(ACT_INFO, accountItem(acc, false));
        inv.setItem(ACT_GRANT, simple(Material.LIME_DYE,
                lang().get("gui.grantVip", "days", cfg.vipDays()),
                lang().get("gui.grantVipLore")));
        inv.setItem(ACT_REVOKE, simple(Material.RED_DYE, lang().get("gui.revokeVip")));
        inv.setItem(ACT_DELETE, simple(Material.BARRIER, lang().get("gui.delete"),
                lang().get("gui.deleteLore")));
        inv.setItem(ACT_BAN, simple(Material.WITHER_SKELETON_SKULL, lang().get("gui.ban"),
                lang().get("gui.banLore")));
        inv.setItem(ACT_BACK, simple(Material.ARROW, lang().get("gui.back")));

        player.openInventory(inv);
    }

    // ------------------------------------------------------------ przedmioty

    private ItemStack accountItem(BellAccount acc, boolean listView) {
        // The icon is chosen in priority order: an active VIP gets a nether star, otherwise a
        // linked Discord account gets paper, otherwise a map.
        Material mat = acc.isVipActive() ? Material.NETHER_STAR
                : (acc.isDiscordLinked() ? Material.PAPER : Material.MAP);

        List<String> lore = new ArrayList<>();
        // In the list view the Discord name comes first, and unlinked accounts get a "none" line
        // further down. The detailed view instead shows a linked or none line and then the name.
        if (listView && acc.isDiscordLinked()) {
            lore.add(lang().get("gui.discordName", "name", discordLabel(acc)));
        }
        lore.add(lang().get("gui.statusLine", "status", acc.getStatus()));

        if (!listView) {
            lore.add(acc.isDiscordLinked() ? lang().get("gui.discordLinked") : lang().get("gui.discordNone"));
            if (acc.isDiscordLinked()) {
                lore.add(lang().get("gui.discordName", "name", discordLabel(acc)));
            }
        } else if (!acc.isDiscordLinked()) {
            lore.add(lang().get("gui.discordNone"));
        }

        // The registration IP line is added only when the value is neither null nor blank.
        if (acc.getRegIp() != null && !acc.getRegIp().isBlank()) {
            lore.add(lang().get("gui.regIp", "ip", acc.getRegIp()));
        }
        // Premium status depends only on whether a premium UUID is present.
        lore.add(acc.getPremiumUuid() != null ? lang().get("gui.premiumYes") : lang().get("gui.premiumNo"));
        lore.add(acc.isVipActive()
                ? lang().get("gui.vipActive", "date", DATE.format(new Date(acc.getVipUntil())))
                : lang().get("gui.vipInactive"));
        lore.add(lang().get("gui.purchases", "count", acc.getVipTokens()));
        lore.add("");
        lore.add(lang().get("gui.clickManage"));

        // In the list view the title shows the Discord label after the nick, using the same '&'
        // colour codes as the other item names.
        String title = (listView && acc.isDiscordLinked())
                ? "&6" + acc.getMcNick() + " &8| &9" + discordLabel(acc)
                : "&6" + acc.getMcNick();
        return named(mat, title, lore);
    }

    /** Czytelna nazwa konta Discorda (nick z Discorda), a awaryjnie samo ID. */
    private String discordLabel(BellAccount acc) {
        // The label falls back in order: the Discord name, then a formatted ID, then the unknown
        // text. A blank string counts the same as null at each step.
        if (acc.getDiscordName() != null && !acc.getDiscordName().isBlank()) {
            return acc.getDiscordName();
        }
        if (acc.getDiscordId() != null && !acc.getDiscordId().isBlank()) {
            return lang().get("gui.discordIdFallback", "id", acc.getDiscordId());
        }
        return lang().get("gui.discordUnknown");
    }

    private ItemStack blacklistItem(BlacklistEntry e) {
        List<String> lore = new ArrayList<>();
        if (e.getDiscordId() != null && !e.getDiscordId().isBlank()) {
            lore.add(lang().get("gui.banDiscordId", "id", e.getDiscordId()));
        }
        if (e.getReason() != null && !e.getReason().isBlank()) {
            lore.add(lang().get("gui.banReason", "reason", e.getReason()));
        }
        // createdAt is formatted as epoch milliseconds through the shared DATE instance.
        lore.add(lang().get("gui.banDate", "date", DATE.format(new Date(e.getCreatedAt()))));
        lore.add("");
        lore.add(lang().get("gui.banUnbanHint"));
        return named(Material.WITHER_SKELETON_SKULL, "&c" + e.getNickLower(), lore);
    }

    private ItemStack logItem(LoginLogEntry e) {
        List<String> lore = new ArrayList<>();
        lore.add(lang().get("gui.logNick", "nick", e.getNick()));
        lore.add(lang().get("gui.logIp", "ip", e.getIp()));
        lore.add(lang().get("gui.logEvent", "event", eventLabel(e.getEvent())));
        lore.add(lang().get("gui.logDate", "date", DATE.format(new Date(e.getCreatedAt()))));
        lore.add("");
        lore.add(lang().get("gui.logBlockHint"));
        return named(Material.PAPER, "&e" + e.getNick(), lore);
    }

    /** Opis zdarzenia z logu z kluczy gui.logEvent.*. */
    private String eventLabel(String event) {
        // The mapping from event codes to display text is delegated to LangManager.
        return lang().logEventLabel(event);
    }

    private ItemStack ipBanItem(IpBanEntry e) {
        List<String> lore = new ArrayList<>();
        if (e.getRelatedNick() != null && !e.getRelatedNick().isBlank()) {
            lore.add(lang().get("gui.ipBanNick", "nick", e.getRelatedNick()));
        }
        if (e.getReason() != null && !e.getReason().isBlank()) {
            lore.add(lang().get("gui.banReason", "reason", e.getReason()));
        }
        if (e.getSource() != null && !e.getSource().isBlank()) {
            lore.add(lang().get("gui.ipBanSource", "source", e.getSource()));
        }
        lore.add(lang().get("gui.banDate", "date", DATE.format(new Date(e.getCreatedAt()))));
        lore.add("");
        lore.add(lang().get("gui.ipUnbanHint"));
        return named(Material.REDSTONE_BLOCK, "&4" + e.getIp(), lore);
    }

    private ItemStack simple(Material material, String name, String... loreLines) {
        // When no lore arguments are given, List.of returns an empty list, and named then leaves
        // the lore unset.
        return named(material, name, List.of(loreLines));
    }

    private ItemStack named(Material material, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Minecraft renders custom names and lore in italics by default, so italics are switched
        // off explicitly.
        meta.displayName(Msg.of(name).decoration(TextDecoration.ITALIC, false));
        // A null or empty lore list leaves the item's meta lore untouched.
        if (loreLines != null && !loreLines.isEmpty()) {
            List<Component> lore = new ArrayList<>();
            for (String l : loreLines) {
                lore.add(Msg.of(l).decoration(TextDecoration.ITALIC, false));
            }
            meta.lore(lore);
        }
        // getItemMeta returns a copy, so the edited meta has to be written back with setItemMeta.
        item.setItemMeta(meta);
        return item;
    }
}
