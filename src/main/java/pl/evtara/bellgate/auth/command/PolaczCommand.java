/*
 * Gives a logged-in player a code for linking their account with Discord. The sender and login
 * checks run on the calling thread. The account lookup and code generation through LinkService run
 * on an async task. An account that cannot be found, or one already linked, gets a message and no
 * code. Otherwise the player gets three messages built from language keys, the first two with the
 * code filled in.
 */
package pl.evtara.bellgate.auth.command;

import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.auth.AuthManager;
import pl.evtara.bellgate.discord.LinkService;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.util.Msg;

/**
 * Wystawia kod do polaczenia konta z Discordem.
 * Wymaga zalogowania; konto juz polaczone nie dostaje kodu.
 * Zapytanie o konto i generowanie kodu ida poza glownym watkiem.
 */
public class PolaczCommand implements CommandExecutor {

    private final Plugin plugin;
    private final AccountRepository repo;
    private final AuthManager auth;
    private final LinkService linkService;
    private final BellConfig cfg;

    public PolaczCommand(Plugin plugin, AccountRepository repo, AuthManager auth, LinkService linkService,
                         BellConfig cfg) {
        this.plugin = plugin;
        this.repo = repo;
        this.auth = auth;
        this.linkService = linkService;
        this.cfg = cfg;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console senders are refused, and unlogged players get the login prompt instead of a
        // code.
        if (!(sender instanceof Player player)) { sender.sendMessage(cfg.onlyPlayers()); return true; }
        if (!auth.isLoggedIn(player)) { player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginPrompt())); return true; }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<BellAccount> opt = repo.findByNick(player.getName());
            // The lookup uses the player's current name, so a missing account ends here with a
            // message and no code is generated.
            if (opt.isEmpty()) { msg(player, cfg.lang().get("polacz.accountNotFound")); return; }
            BellAccount acc = opt.get();
            // Already linked accounts stop here, so generateCode is only reached for unlinked
            // accounts.
            if (acc.isDiscordLinked()) { msg(player, cfg.lang().get("polacz.alreadyLinked")); return; }

            // The code is generated inside the async task because generateCode takes the whole
            // account object.
            String code = linkService.generateCode(acc);
            // The code and the extra info are separate language entries, each getting the same
            // code under the "code" placeholder.
            msg(player, cfg.lang().get("polacz.code", "code", code));
            msg(player, cfg.lang().get("polacz.codeInfo", "code", code));
            msg(player, cfg.lang().get("polacz.codeValid"));
        });
        return true;
    }

    /**
     * Each call schedules its own main-thread task, so the three code messages are sent as three
     * separate tasks.
     */
    private void msg(Player player, String text) {
        plugin.getServer().getScheduler().runTask(plugin, () -> player.sendMessage(Msg.prefixed(cfg.prefix(), text)));
    }
}
