/*
 * Runs /bellgate. A player who sends no arguments gets page 0 of the admin GUI. Other calls are
 * matched by subcommand name and argument count, and anything else gets the usage text. add, vip
 * and unvip check their input on the calling thread. Then async runs the database or VipService
 * work off the main thread, and back sends the prefixed reply on the main thread. Tab completion
 * suggests only subcommand names for the first argument.
 */
package pl.evtara.bellgate.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.auth.PasswordHasher;
import pl.evtara.bellgate.gui.AdminGui;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.util.Msg;
import pl.evtara.bellgate.util.UuidUtil;
import pl.evtara.bellgate.vip.VipService;

/**
 * /bellgate: bez argumentu (gracz) otwiera panel admina; add, vip i unvip dzialaja tez z konsoli.
 */
public class BellGateCommand implements CommandExecutor, TabCompleter {

    /**
     * Tab completion filters this list in order, so this order is the order of the suggestions.
     */
    private static final List<String> SUBCOMMANDS = List.of("add", "vip", "unvip");

    private final BellGate plugin;
    private final AccountRepository repo;
    private final PasswordHasher hasher;
    private final BellConfig cfg;
    private final VipService vip;
    private final AdminGui gui;

    public BellGateCommand(BellGate plugin, AccountRepository repo, PasswordHasher hasher, BellConfig cfg,
                           VipService vip, AdminGui gui) {
        this.plugin = plugin;
        this.repo = repo;
        this.hasher = hasher;
        this.cfg = cfg;
        this.vip = vip;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The console has no GUI, so an argument-less call from it falls through with sub "" and
        // ends in usage.
        if (args.length == 0 && sender instanceof Player player) {
            gui.openList(player, 0);
            return true;
        }
        // The subcommand is lowercased, so "VIP" and "vip" match alike. The argument counts
        // checked below include the subcommand itself.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        if (sub.equals("add") && args.length == 2) {
            add(sender, args[1]);
        } else if (sub.equals("vip") && (args.length == 2 || args.length == 3)) {
            // Example: "vip Steve 30" gives 30, "vip Steve" takes the configured default, and "vip
            // Steve x" gives -1 from parseDays. Zero, negative or non-numeric days, and a default
            // below 1, all lead to usage.
            int days = args.length == 3 ? parseDays(args[2]) : cfg.vipDays();
            if (days < 1) { usage(sender); return true; }
            String nick = args[1];
            async(() -> {
                // The source recorded for the grant is "cmd:" plus the sender's name, for example
                // "cmd:CONSOLE".
                VipService.Result r = vip.grant(nick, days, "cmd:" + sender.getName());
                // Any status other than SUCCESS is reported with the not-found text. The success
                // text uses the nick that VipService returns.
                back(sender, r.status() == VipService.Status.SUCCESS
                        ? cfg.lang().get("gui.vipGranted", "nick", r.nick(), "days", days)
                        : cfg.lang().get("cmd.notFound", "nick", nick));
            });
        } else if (sub.equals("unvip") && args.length == 2) {
            String nick = args[1];
            async(() -> {
                VipService.Result r = vip.revoke(nick);
                back(sender, r.status() == VipService.Status.SUCCESS
                        ? cfg.lang().get("gui.vipRevoked", "nick", r.nick())
                        : cfg.lang().get("cmd.notFound", "nick", nick));
            });
        } else {
            usage(sender);
        }
        return true;
    }

    /** Jak dodawanie przez czat w GUI: ten sam wzorzec nicku, konto LEGACY, haslo pokazane raz. */
    private void add(CommandSender sender, String nick) {
        // The nick is checked before any database work: 3 to 16 letters, digits or underscores.
        // "ab" or "a-b" is refused at once.
        if (!nick.matches("[A-Za-z0-9_]{3,16}")) {
            sender.sendMessage(Msg.prefixed(cfg.prefix(), cfg.lang().get("gui.addInvalid")));
            return;
        }
        async(() -> {
            // exists ignores letter case, so an existing "Steve" blocks adding "steve". That
            // matters because insert would otherwise fail on the nick_lower key.
            if (repo.exists(nick)) {
                back(sender, cfg.lang().get("gui.addExists", "nick", nick));
                return;
            }
            // Only the hash is stored. The plain 10-character password appears only in the reply
            // sent back to the sender.
            String pass = hasher.randomPassword(10);
            BellAccount a = new BellAccount();
            a.setMcNick(nick);
            // The account gets the offline-mode UUID derived from the nick. The premium UUID stays
            // null.
            a.setOfflineUuid(UuidUtil.offlineUuid(nick));
            a.setPassHash(hasher.hash(pass));
            a.setStatus(AccountStatus.LEGACY);
            a.setRegisteredAt(System.currentTimeMillis());
            repo.insert(a);
            back(sender, cfg.lang().get("gui.addDone", "nick", nick, "password", pass));
        });
    }

    /** -1 for a value that is not a whole number. */
    private int parseDays(String raw) {
        // A negative number such as "-5" is returned as it is, and onCommand rejects it with the
        // days < 1 check.
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the first argument gets completions. Nicks and day counts get an empty list.
        if (args.length != 1) return Collections.emptyList();
        String start = args[0].toLowerCase();
        return SUBCOMMANDS.stream().filter(s -> s.startsWith(start)).toList();
    }

    private void usage(CommandSender sender) {
        sender.sendMessage(Msg.prefixed(cfg.prefix(), cfg.lang().get("cmd.usage")));
    }

    private void async(Runnable r) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, r);
    }

    /**
     * The message is wrapped in a main-thread task, so the async lambdas can call this directly.
     */
    private void back(CommandSender sender, String text) {
        plugin.getServer().getScheduler().runTask(plugin,
                () -> sender.sendMessage(Msg.prefixed(cfg.prefix(), text)));
    }
}
