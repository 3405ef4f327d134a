/*
 * Queues one login-attempt record for the security repository on an async task, so the calling
 * thread never waits on storage.
 */
package pl.evtara.bellgate.auth;

import org.bukkit.plugin.Plugin;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.store.SecurityRepository;

public final class AuthAuditLog {
    private AuthAuditLog() {}

    public static void log(Plugin plugin, BellConfig cfg, SecurityRepository security,
                    String nick, String ip, String event) {
        // Nothing is queued when attempt logging is off or when the nick or IP is null or blank.
        if (!cfg.logLoginAttempts() || nick == null || nick.isBlank() || ip == null || ip.isBlank()) return;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> security.logLoginAttempt(nick, ip, event));
    }
}
