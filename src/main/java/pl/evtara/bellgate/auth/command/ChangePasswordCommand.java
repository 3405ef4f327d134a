/*
 * Changes a logged-in player's password when they give both their current and their new password.
 * Sender type, login state and argument count are checked on the calling thread. The account
 * lookup, verification of the old password and storing of the new hash run on an async task. Every
 * reply goes back through msg, which hands it to a main-thread task.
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
import pl.evtara.bellgate.auth.PasswordHasher;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.util.Msg;

/**
 * Zmiana hasla z serwera: argumenty <stare> <nowe>.
 * Haslo zmienia sie tylko po podaniu aktualnego.
 */
public class ChangePasswordCommand implements CommandExecutor {

    private final Plugin plugin;
    private final AccountRepository repo;
    private final AuthManager auth;
    private final PasswordHasher hasher;
    private final BellConfig cfg;

    public ChangePasswordCommand(Plugin plugin, AccountRepository repo, AuthManager auth,
                                 PasswordHasher hasher, BellConfig cfg) {
        this.plugin = plugin;
        this.repo = repo;
        this.auth = auth;
        this.hasher = hasher;
        this.cfg = cfg;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Checks run in order: only players, then only logged-in players, then exactly two
        // arguments; each rejection still returns true so no usage text is shown.
        if (!(sender instanceof Player player)) { sender.sendMessage(cfg.onlyPlayers()); return true; }
        if (!auth.isLoggedIn(player)) { player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.loginPrompt())); return true; }
        if (args.length != 2) { player.sendMessage(Msg.prefixed(cfg.prefix(), cfg.changeUsage())); return true; }

        String oldPass = args[0];
        String newPass = args[1];
        // Repository access and hashing can be slow, so they stay off the main thread; the player
        // is messaged only through msg.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Optional<BellAccount> opt = repo.findByNick(player.getName());
            // A missing account, an account with no stored hash and a wrong old password all
            // produce the same failure message.
            if (opt.isEmpty() || opt.get().getPassHash() == null || !hasher.verify(oldPass, opt.get().getPassHash())) {
                msg(player, cfg.changeFail());
                return;
            }
            repo.updatePassword(opt.get().getId(), hasher.hash(newPass));
            msg(player, cfg.changeSuccess());
        });
        return true;
    }

    /**
     * Wraps the prefixed text in a main-thread task so the async block never sends to the player
     * directly.
     */
    private void msg(Player player, String text) {
        plugin.getServer().getScheduler().runTask(plugin,
                () -> player.sendMessage(Msg.prefixed(cfg.prefix(), text)));
    }
}
