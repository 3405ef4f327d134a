package pl.evtara.bellgate.auth.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.auth.AuthManager;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.util.Msg;

/**
 * Bramka przy laczeniu: zbanowane IP, nick spoza bialej listy i nick,
 * ktory jest juz zalogowany, dostaja odmowe jeszcze przed wejsciem.
 */
public class GateListener implements Listener {

    private final AccountRepository repo;
    private final SecurityRepository security;
    private final AuthManager auth;
    private final BellConfig cfg;

    public GateListener(AccountRepository repo, SecurityRepository security, AuthManager auth, BellConfig cfg) {
        this.repo = repo;
        this.security = security;
        this.auth = auth;
        this.cfg = cfg;
    }

    /** Runs off the main thread, so the database is queried here directly. */
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        String nick = e.getName();
        String ip = e.getAddress().getHostAddress();

        if (security.isIpBlacklisted(ip)) {
            refuse(e, AsyncPlayerPreLoginEvent.Result.KICK_BANNED, cfg.ipBanned(), nick, ip, "IP_BANNED");
            return;
        }
        if (cfg.gateEnabled() && repo.findByNick(nick).isEmpty()) {
            refuse(e, AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, cfg.notWhitelisted(), nick, ip, "NOT_WHITELISTED");
            return;
        }
        // Someone with this nick is logged in right now, so a second connection is refused.
        if (cfg.rejectDuplicateWhenLoggedIn() && auth.isNickLoggedIn(nick)) {
            refuse(e, AsyncPlayerPreLoginEvent.Result.KICK_OTHER, cfg.accountInUse(), nick, ip, "ACCOUNT_IN_USE");
        }
    }

    private void refuse(AsyncPlayerPreLoginEvent e, AsyncPlayerPreLoginEvent.Result result, String text,
                        String nick, String ip, String event) {
        e.disallow(result, Msg.of(text));
        if (cfg.logLoginAttempts()) security.logLoginAttempt(nick, ip, event);
    }
}
