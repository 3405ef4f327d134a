/*
 * Lets a hub panel read and change BellGate data through hand-built JSON views and named admin
 * actions. View methods read repositories and configuration and join the fields into JSON strings.
 * Each string goes through esc, and numbers and booleans are written as bare literals. invoke
 * first checks the actor's permission. It then sends the action name to a private handler, which
 * checks its parameters before running repository work through db on the calling thread. Failures
 * come back as error results with Polish messages. Setting handlers write to the plugin
 * configuration and save it at once, and a ban's kick goes through runSync.
 */
package pl.evtara.bellgate.integration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.auth.PasswordHasher;
import pl.evtara.bellgate.migration.AuthMeImporter;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.model.BlacklistEntry;
import pl.evtara.bellgate.model.IpBanEntry;
import pl.evtara.bellgate.model.LoginLogEntry;
import pl.evtara.bellgate.model.TrustedIpEntry;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.util.Msg;
import pl.evtara.bellgate.util.UuidUtil;
import pl.evtara.bellgate.vip.VipService;
import pl.evtara.hub.api.ActionResult;
import pl.evtara.hub.api.Actor;
import pl.evtara.hub.api.HubAction;

/**
 * Cienki adapter BellHub → UŻYWA repozytoriów i serwisów BellGate, nie
 * reimplementuje logiki. Praca SQL wykonywana synchronicznie na wątku wywołującym.
 *
 * Kick gracza po ban — TYLKO na głównym wątku Bukkita (runSync).
 */
public final class GateAdmin {

    /**
     * Allowlist for settings.setBoolean: a key outside this set is rejected before anything is
     * written to the configuration.
     */
    private static final Set<String> BOOL_CONFIG_KEYS = Set.of(
            "gate.enabled", "auth.trustedIpLogin", "auth.discordConfirmNewIp",
            "security.logLoginAttempts", "security.autoBlockIpOnDiscordDeny",
            "security.blockKnownIpsOnAccountBan", "security.rejectDuplicateWhenLoggedIn",
            "fastlogin.enabled", "discord.enabled", "tipply.webhook.enabled");

    /**
     * Allowlist for settings.setInt. The allowed range of each key is decided in setIntConfig, so
     * a key added here without its own case there falls to the default range 0 to
     * Integer.MAX_VALUE.
     */
    private static final Set<String> INT_CONFIG_KEYS = Set.of(
            "auth.loginTimeoutSeconds", "auth.sessionMinutes", "auth.maxLoginAttempts",
            "auth.confirmTimeoutSeconds", "vip.days");

    private final BellGate plugin;
    private final AccountRepository repo;
    private final SecurityRepository security;
    private final PasswordHasher hasher;
    private final BellConfig cfg;
    private final VipService vip;

    /**
     * Collaborators are read from the plugin once, here; every later call uses these captured
     * references.
     */
    public GateAdmin(BellGate plugin) {
        this.plugin = plugin;
        this.repo = plugin.getAccountRepository();
        this.security = plugin.getSecurityRepository();
        this.hasher = plugin.getPasswordHasher();
        this.cfg = plugin.getBellConfig();
        this.vip = plugin.getVipService();
    }

    // ========================= widoki (JSON) =========================

    public String viewOverview() {
        // No catch here, so a repository failure reaches the caller as the RuntimeException thrown
        // by db.
        return db(() -> "{\"accounts\":" + repo.countAll()
                + ",\"blacklist\":" + security.countBlacklist()
                + ",\"ipBans\":" + security.countIpBans()
                + ",\"gateEnabled\":" + cfg.gateEnabled()
                + ",\"discordEnabled\":" + cfg.discordEnabled()
                + ",\"discordConfigured\":" + discordConfigured()
                + ",\"vipDays\":" + cfg.vipDays() + "}");
    }

    public String viewAccounts(Map<String, String> params) {
        int pageParam = parseInt(params.get("page"), 0);
        // The page size is clamped to 1–100 and defaults to 50; limit=500 gives 100, limit=0 gives
        // 1, and limit=abc gives 50 because parseInt falls back to the default.
        int limit = Math.min(100, Math.max(1, parseInt(params.get("limit"), 50)));
        // Lowercasing with Locale.ROOT keeps the search independent of the server's default
        // locale.
        String q = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        return db(() -> {
            // At most 2000 accounts are loaded, and searching and paging happen in memory, so
            // total and pages only count those rows.
            List<BellAccount> all = repo.findAll(2000);
            if (!q.isEmpty()) {
                // The match is a case-insensitive substring test on the nick or the Discord name;
                // an account with no Discord name can match only by nick.
                all = all.stream().filter(a -> a.getMcNick().toLowerCase(Locale.ROOT).contains(q)
                        || (a.getDiscordName() != null && a.getDiscordName().toLowerCase(Locale.ROOT).contains(q)))
                        .toList();
            }
            // There is always at least one page, even for an empty list; 120 matches with limit 50
            // gives ceil(2.4) = 3 pages.
            int pages = Math.max(1, (int) Math.ceil(all.size() / (double) limit));
            // An out-of-range page is clamped: page 7 of 3 becomes 2 and page -1 becomes 0. An
            // empty list gives page 0 with from = to = 0, so no rows.
            int page = Math.max(0, Math.min(pageParam, pages - 1));
            int from = page * limit;
            // The last page is cut short: page 2 of 120 rows with limit 50 covers indices 100 up
            // to 120.
            int to = Math.min(from + limit, all.size());
            List<String> rows = new ArrayList<>();
            for (int i = from; i < to; i++) rows.add(accountJson(all.get(i)));
            return "{\"page\":" + page + ",\"pages\":" + pages
                    + ",\"total\":" + all.size() + ",\"accounts\":[" + String.join(",", rows) + "]}";
        });
    }

    public String viewAccount(String nick) {
        // A blank nick is answered without touching the database.
        if (nick == null || nick.isBlank()) return "{\"found\":false}";
        return db(() -> {
            Optional<BellAccount> opt = repo.findByNick(nick);
            if (opt.isEmpty()) return "{\"found\":false}";
            BellAccount a = opt.get();
            // Known IPs are looked up from the nick together with the registration IP, capped at
            // 50.
            List<String> ips = security.findIpsForNick(a.getMcNick(), a.getRegIp(), 50);
            List<String> ipJson = ips.stream().map(ip -> "\"" + esc(ip) + "\"").toList();
            List<String> trustedRows = new ArrayList<>();
            for (TrustedIpEntry t : repo.findTrustedIps(a.getId())) {
                // addedAt is written as a bare number, not a string.
                trustedRows.add("{\"ip\":\"" + esc(t.ip()) + "\",\"addedAt\":" + t.addedAt() + "}");
            }
            return "{\"found\":true,\"account\":" + accountJson(a)
                    + ",\"knownIps\":[" + String.join(",", ipJson) + "]"
                    + ",\"trustedIps\":[" + String.join(",", trustedRows) + "]}";
        });
    }

    public String viewBlacklist() {
        return db(() -> {
            List<String> rows = new ArrayList<>();
            for (BlacklistEntry e : security.findAllBlacklist(200)) {
                // The nick field holds the stored lowercase nick. A missing Discord id or reason
                // is sent as an empty string, so every field stays present.
                rows.add("{\"nick\":\"" + esc(e.getNickLower())
                        + "\",\"discordId\":\"" + esc(nullToEmpty(e.getDiscordId()))
                        + "\",\"reason\":\"" + esc(nullToEmpty(e.getReason()))
                        + "\",\"createdAt\":" + e.getCreatedAt() + "}");
            }
            return "{\"entries\":[" + String.join(",", rows) + "]}";
        });
    }

    public String viewIpBans() {
        return db(() -> {
            List<String> rows = new ArrayList<>();
            // Lists at most 200 IP bans; relatedNick, reason and source become empty strings when
            // absent.
            for (IpBanEntry e : security.findAllIpBans(200)) {
                rows.add("{\"ip\":\"" + esc(e.getIp())
                        + "\",\"relatedNick\":\"" + esc(nullToEmpty(e.getRelatedNick()))
                        + "\",\"reason\":\"" + esc(nullToEmpty(e.getReason()))
                        + "\",\"source\":\"" + esc(nullToEmpty(e.getSource()))
                        + "\",\"createdAt\":" + e.getCreatedAt() + "}");
            }
            return "{\"entries\":[" + String.join(",", rows) + "]}";
        });
    }

    public String viewLogs() {
        return db(() -> {
            List<String> rows = new ArrayList<>();
            for (LoginLogEntry e : security.findRecentLogs(100)) {
                // Each row carries both the raw event code and a label translated through the
                // current language file.
                String label = esc(cfg.lang().logEventLabel(e.getEvent()));
                rows.add("{\"id\":" + e.getId()
                        + ",\"nick\":\"" + esc(e.getNick())
                        + "\",\"ip\":\"" + esc(e.getIp())
                        + "\",\"event\":\"" + esc(e.getEvent())
                        + "\",\"eventLabel\":\"" + label
                        + "\",\"createdAt\":" + e.getCreatedAt() + "}");
            }
            return "{\"entries\":[" + String.join(",", rows) + "]}";
        });
    }

    /**
     * Reads only the configuration and never calls db, so it cannot fail on a database error.
     */
    public String viewSettings() {
        return "{\"language\":\"" + esc(cfg.language())
                + "\",\"gateEnabled\":" + cfg.gateEnabled()
                + ",\"trustedIpLogin\":" + cfg.trustedIpLogin()
                + ",\"discordConfirmNewIp\":" + cfg.discordConfirmNewIp()
                + ",\"fastLoginEnabled\":" + cfg.fastLoginEnabled()
                + ",\"vipDays\":" + cfg.vipDays()
                + ",\"vipGroup\":\"" + esc(cfg.vipGroup()) + "\""
                + ",\"loginTimeoutSeconds\":" + cfg.loginTimeoutSeconds()
                + ",\"sessionMinutes\":" + cfg.sessionMinutes()
                + ",\"maxLoginAttempts\":" + cfg.maxLoginAttempts()
                + ",\"confirmTimeoutSeconds\":" + cfg.confirmTimeoutSeconds()
                + ",\"logLoginAttempts\":" + cfg.logLoginAttempts()
                + ",\"autoBlockIpOnDiscordDeny\":" + cfg.autoBlockIpOnDiscordDeny()
                + ",\"blockKnownIpsOnAccountBan\":" + cfg.blockKnownIpsOnAccountBan()
                + ",\"rejectDuplicateWhenLoggedIn\":" + cfg.rejectDuplicateWhenLoggedIn()
                + ",\"discordEnabled\":" + cfg.discordEnabled()
                + ",\"discordConfigured\":" + discordConfigured()
                + ",\"tipplyWebhookEnabled\":" + cfg.tipplyWebhookEnabled() + "}";
    }

    // ========================= akcje =========================

    public ActionResult invoke(HubAction action, Actor actor) {
        // Permission comes first: a null actor, or one that is neither admin nor holds the module
        // permission, gets an error and no handler runs.
        if (actor == null || (!actor.admin() && !actor.has("bellhub.module.bellgate"))) {
            return ActionResult.error("Brak uprawnień.");
        }
        try {
            // Dispatch is by exact action name; an unrecognised name falls to the default branch
            // and returns an error naming it.
            return switch (action.name()) {
                case "account.add" -> accountAdd(action.param("nick"), action.param("discordId"));
                case "account.remove" -> accountRemove(action.param("player"));
                case "account.setPassword" -> accountSetPassword(action.param("player"), action.param("password"));
                case "account.grantVip" -> accountGrantVip(action.param("player"), action.param("days"));
                case "account.revokeVip" -> accountRevokeVip(action.param("player"));
                case "account.trustedIp.remove" -> accountTrustedIpRemove(action.param("player"), action.param("ip"));
                case "account.trustedIp.clear" -> accountTrustedIpClear(action.param("player"));
                case "account.ban" -> accountBan(action.param("player"), action.param("reason"), action.param("blockIps"));
                case "blacklist.unban" -> blacklistUnban(action.param("player"));
                case "ipban.add" -> ipBanAdd(action);
                case "ipban.remove" -> ipBanRemove(action.param("ip"));
                case "log.blockIp" -> logBlockIp(action.param("ip"), action.param("nick"));
                case "import.authme" -> importAuthme();
                case "vip.sync" -> vipSync(action.param("days"));
                case "settings.language" -> setLanguage(action.param("value"));
                case "settings.setBoolean" -> setBooleanConfig(action.param("key"), action.param("enabled"));
                case "settings.setInt" -> setIntConfig(action.param("key"), action.param("value"));
                case "settings.reload" -> {
                    plugin.reloadConfig();
                    cfg.lang().reload();
                    yield ActionResult.ok("BellGate przeładowany.");
                }
                default -> ActionResult.error("Nieznana akcja: " + action.name());
            };
        } catch (NumberFormatException e) {
            return ActionResult.error("Niepoprawna liczba.");
        } catch (Exception e) {
            // Catches everything else, including db's wrappers. For a RuntimeException built from
            // a cause, getMessage returns the cause's toString, so the class name of the original
            // exception shows in the message.
            return ActionResult.error("Błąd: " + e.getMessage());
        }
    }

    private ActionResult accountAdd(String nick, String discordId) {
        if (nick == null || nick.isBlank()) return ActionResult.error("Podaj nick (3–16 znaków).");
        String n = nick.trim();
        // The nick must be 3 to 16 ASCII letters, digits or underscores after trimming: "ab" and
        // "a-b" are rejected, "Steve_01" is accepted.
        if (!n.matches("[A-Za-z0-9_]{3,16}"))
            return ActionResult.error("Nieprawidłowy nick.");
        // A blank Discord id becomes null, which then makes the new account LEGACY instead of
        // ACTIVE.
        String did = (discordId == null || discordId.isBlank()) ? null : discordId.trim();
        return db(() -> {
            // An existing nick returns an error before anything is written.
            if (repo.exists(n)) return ActionResult.error("Konto już istnieje: " + n);
            // The generated plain password appears in the success message; the account itself
            // stores the hash.
            String pass = hasher.randomPassword(10);
            BellAccount a = new BellAccount();
            a.setMcNick(n);
            // The offline UUID is derived from the trimmed nick.
            a.setOfflineUuid(UuidUtil.offlineUuid(n));
            a.setPassHash(hasher.hash(pass));
            a.setDiscordId(did);
            a.setStatus(did == null ? AccountStatus.LEGACY : AccountStatus.ACTIVE);
            a.setRegisteredAt(System.currentTimeMillis());
            repo.insert(a);
            return ActionResult.ok("Dodano " + n + ". Hasło: " + pass);
        });
    }

    private ActionResult accountRemove(String nick) {
        if (nick == null || nick.isBlank()) return ActionResult.error("Podaj nick.");
        // The trimmed nick is deleted, and the boolean from delete picks success or not-found.
        return db(() -> repo.delete(nick.trim())
                ? ActionResult.ok("Usunięto konto: " + nick.trim())
                : ActionResult.error("Nie znaleziono: " + nick.trim()));
    }

    private ActionResult accountSetPassword(String nick, String password) {
        if (nick == null || nick.isBlank() || password == null || password.isBlank())
            return ActionResult.error("Podaj nick i hasło.");
        return db(() -> {
            Optional<BellAccount> opt = repo.findByNick(nick.trim());
            if (opt.isEmpty()) return ActionResult.error("Nie znaleziono: " + nick.trim());
            // The password is trimmed before hashing, so leading and trailing spaces are not part
            // of it.
            repo.updatePassword(opt.get().getId(), hasher.hash(password.trim()));
            return ActionResult.ok("Hasło zmienione dla " + nick.trim() + ".");
        });
    }

    private ActionResult accountGrantVip(String nick, String daysStr) {
        if (nick == null || nick.isBlank()) return ActionResult.error("Podaj nick.");
        // Parsing happens before db, so input like "7d" reaches invoke's NumberFormatException
        // catch as "Niepoprawna liczba."; blank days falls back to the configured VIP length.
        int days = (daysStr == null || daysStr.isBlank()) ? cfg.vipDays() : Integer.parseInt(daysStr.trim());
        return db(() -> {
            VipService.Result r = vip.grant(nick.trim(), days, "bellhub");
            if (r.status() == VipService.Status.NOT_FOUND)
                return ActionResult.error("Nie znaleziono: " + nick.trim());
            // The message uses the nick and token count returned by the service, not the input
            // text.
            return ActionResult.ok("VIP " + days + " dni dla " + r.nick() + " (tokeny: " + r.tokens() + ").");
        });
    }

    private ActionResult accountRevokeVip(String nick) {
        if (nick == null || nick.isBlank()) return ActionResult.error("Podaj nick.");
        return db(() -> {
            VipService.Result r = vip.revoke(nick.trim());
            return r.status() == VipService.Status.NOT_FOUND
                    ? ActionResult.error("Nie znaleziono: " + nick.trim())
                    : ActionResult.ok("Odebrano VIP: " + r.nick());
        });
    }

    private ActionResult accountBan(String nick, String reason, String blockIpsStr) {
        if (nick == null || nick.isBlank()) return ActionResult.error("Podaj nick.");
        String n = nick.trim();
        String rsn = reason != null ? reason.trim() : "";
        // A given blockIps value means true only when it equals "true" ignoring case, so "yes" or
        // "1" mean false here, unlike parseBooleanParam. A missing or blank value uses the
        // configured default.
        boolean blockIps = blockIpsStr != null && !blockIpsStr.isBlank()
                ? "true".equalsIgnoreCase(blockIpsStr)
                : cfg.blockKnownIpsOnAccountBan();
        return db(() -> {
            Optional<BellAccount> opt = repo.findByNick(n);
            if (opt.isEmpty()) return ActionResult.error("Nie znaleziono: " + n);
            BellAccount acc = opt.get();
            // A blank reason is stored as "bellhub". The Discord id is taken from the account
            // before the account is deleted below.
            repo.addBlacklist(n, acc.getDiscordId(), rsn.isEmpty() ? "bellhub" : rsn);
            int ipBlocked = 0;
            if (blockIps) {
                // Up to 100 IPs tied to the nick or its registration IP are checked. Ones already
                // blacklisted are skipped, so ipBlocked counts only new bans.
                for (String ip : security.findIpsForNick(n, acc.getRegIp(), 100)) {
                    if (!security.isIpBlacklisted(ip)) {
                        security.addIpBan(ip, "account-ban:" + n, "bellhub", n);
                        ipBlocked++;
                    }
                }
            }
            // The account is removed only after its Discord id and registration IP have been used
            // for the blacklist and IP bans.
            repo.delete(n);
            // The kick goes through runSync because invoke may run off the main thread; in that
            // case the kick happens later, after this result is returned.
            runSync(() -> {
                Player p = Bukkit.getPlayerExact(n);
                if (p != null) p.kick(Msg.of(cfg.lang().get("banned")));
            });
            // With three new IP bans the message ends in " (+ 3 IP)."; with none the suffix is
            // left out.
            return ActionResult.ok("Zbanowano " + n
                    + (ipBlocked > 0 ? " (+ " + ipBlocked + " IP)" : "") + ".");
        });
    }

    private ActionResult blacklistUnban(String nick) {
        if (nick == null || nick.isBlank()) return ActionResult.error("Podaj nick.");
        return db(() -> repo.removeBlacklist(nick.trim())
                ? ActionResult.ok("Usunięto z blacklisty: " + nick.trim())
                : ActionResult.error("Brak wpisu: " + nick.trim()));
    }

    private ActionResult ipBanAdd(HubAction action) {
        String ip = action.param("ip");
        if (ip == null || ip.isBlank()) return ActionResult.error("Podaj IP.");
        String reason = action.param("reason");
        String nick = action.param("relatedNick");
        return db(() -> {
            // An IP that is already blacklisted returns an error, and the trimmed IP is used for
            // both the check and the insert.
            if (security.isIpBlacklisted(ip.trim()))
                return ActionResult.error("IP już zablokowane: " + ip.trim());
            // A missing reason becomes "manual", but a present blank reason trims to an empty
            // string; a missing relatedNick is stored as null.
            security.addIpBan(ip.trim(),
                    reason != null ? reason.trim() : "manual", "bellhub",
                    nick != null ? nick.trim() : null);
            return ActionResult.ok("Zablokowano IP: " + ip.trim());
        });
    }

    private ActionResult ipBanRemove(String ip) {
        if (ip == null || ip.isBlank()) return ActionResult.error("Podaj IP.");
        return db(() -> security.removeIpBan(ip.trim())
                ? ActionResult.ok("Odblokowano IP: " + ip.trim())
                : ActionResult.error("Brak wpisu: " + ip.trim()));
    }

    private ActionResult logBlockIp(String ip, String nick) {
        if (ip == null || ip.isBlank()) return ActionResult.error("Podaj IP.");
        // The nick is optional. Without it the reason ends with a bare "manual-from-log:" and the
        // related nick is stored as null.
        String n = nick != null ? nick.trim() : "";
        return db(() -> {
            if (security.isIpBlacklisted(ip.trim()))
                return ActionResult.error("IP już zablokowane.");
            security.addIpBan(ip.trim(), "manual-from-log:" + n, "bellhub",
                    n.isEmpty() ? null : n);
            return ActionResult.ok("Zablokowano IP: " + ip.trim());
        });
    }

    private ActionResult importAuthme() {
        return db(() -> {
            // Imports from the SQLite file and table named in the configuration straight into the
            // account repository.
            AuthMeImporter importer = new AuthMeImporter(plugin.getLogger());
            File file = new File(cfg.authmeSqlite());
            AuthMeImporter.Result r = importer.run(file, cfg.authmeTable(), repo);
            if (!r.success()) return ActionResult.error(r.error() != null ? r.error() : "Import nieudany.");
            // Every row read but not inserted is reported as a duplicate; 120 read and 100
            // inserted reports 20.
            return ActionResult.ok("Import: odczytano " + r.read() + ", dodano " + r.inserted()
                    + ", duplikaty " + (r.read() - r.inserted()) + ".");
        });
    }

    private ActionResult vipSync(String daysStr) {
        int days = (daysStr == null || daysStr.isBlank()) ? cfg.vipDays() : Integer.parseInt(daysStr.trim());
        return db(() -> {
            // A negative count is the service's signal that LuckPerms is unavailable, and it is
            // turned into an error.
            int n = vip.syncFromLuckPerms(days);
            if (n < 0) return ActionResult.error("LuckPerms niedostępny.");
            return ActionResult.ok("Zsynchronizowano VIP z LP: " + n + " kont (" + days + " dni).");
        });
    }

    private ActionResult accountTrustedIpRemove(String nick, String ip) {
        if (nick == null || nick.isBlank() || ip == null || ip.isBlank())
            return ActionResult.error("Podaj nick i IP.");
        return db(() -> {
            Optional<BellAccount> opt = repo.findByNick(nick.trim());
            if (opt.isEmpty()) return ActionResult.error("Nie znaleziono: " + nick.trim());
            // The boolean from removeTrustedIp decides between success and "no such trusted IP".
            return repo.removeTrustedIp(opt.get().getId(), ip.trim())
                    ? ActionResult.ok("Usunięto zaufane IP " + ip.trim() + " dla " + nick.trim() + ".")
                    : ActionResult.error("Brak zaufanego IP: " + ip.trim());
        });
    }

    private ActionResult accountTrustedIpClear(String nick) {
        if (nick == null || nick.isBlank()) return ActionResult.error("Podaj nick.");
        return db(() -> {
            Optional<BellAccount> opt = repo.findByNick(nick.trim());
            if (opt.isEmpty()) return ActionResult.error("Nie znaleziono: " + nick.trim());
            // The count returned by clearTrustedIps goes into the message and may be 0.
            int n = repo.clearTrustedIps(opt.get().getId());
            return ActionResult.ok("Wyczyszczono zaufane IP (" + n + ") dla " + nick.trim() + ".");
        });
    }

    private ActionResult setBooleanConfig(String key, String enabledStr) {
        if (key == null || key.isBlank() || !BOOL_CONFIG_KEYS.contains(key.trim()))
            return ActionResult.error("Nieobsługiwany klucz ustawienia.");
        // Parsing is lenient: any unrecognised value, such as "maybe", means false, so a bad value
        // switches the setting off instead of failing.
        boolean enabled = parseBooleanParam(enabledStr);
        String k = key.trim();
        // The value is saved to the configuration file at once; no other component is told about
        // it, except the webhook restart below.
        plugin.getConfig().set(k, enabled);
        plugin.saveConfig();
        // The webhook is restarted on every change of this key, whether it is turned on or off.
        if ("tipply.webhook.enabled".equals(k)) {
            plugin.restartTipplyWebhook();
        }
        String note = "";
        // Only turning a discord key on adds the note that the Discord bot needs a server restart
        // or a plugin re-enable.
        if (k.startsWith("discord.") && enabled) {
            note = " (bot Discord wymaga restartu serwera lub ponownego włączenia pluginu)";
        }
        if ("tipply.webhook.enabled".equals(k) && enabled) {
            note += " Webhook nasłuchuje od razu (secret ≠ zmien_mnie).";
        }
        return ActionResult.ok("Zapisano " + k + " = " + enabled + "." + note);
    }

    private static boolean parseBooleanParam(String value) {
        if (value == null || value.isBlank()) return false;
        String v = value.trim();
        // Accepts "true", "on" and "yes" in any case and exactly "1"; everything else, null and
        // blank included, is false.
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }

    private ActionResult setIntConfig(String key, String valueStr) {
        if (key == null || key.isBlank() || !INT_CONFIG_KEYS.contains(key.trim()))
            return ActionResult.error("Nieobsługiwany klucz ustawienia.");
        if (valueStr == null || valueStr.isBlank())
            return ActionResult.error("Podaj wartość.");
        // A non-numeric value throws here and is reported by invoke as "Niepoprawna liczba."
        int value = Integer.parseInt(valueStr.trim());
        // Per-key bounds: for example auth.loginTimeoutSeconds = 5 is rejected with range 10–600.
        // auth.sessionMinutes allows 0 up to 10080 minutes (7 × 24 × 60). vip.days allows 1–3650.
        int min = switch (key.trim()) {
            case "auth.loginTimeoutSeconds", "auth.confirmTimeoutSeconds" -> 10;
            case "auth.sessionMinutes" -> 0;
            case "auth.maxLoginAttempts" -> 1;
            case "vip.days" -> 1;
            default -> 0;
        };
        int max = switch (key.trim()) {
            case "auth.loginTimeoutSeconds", "auth.confirmTimeoutSeconds" -> 600;
            case "auth.sessionMinutes" -> 10080;
            case "auth.maxLoginAttempts" -> 20;
            case "vip.days" -> 3650;
            default -> Integer.MAX_VALUE;
        };
        if (value < min || value > max)
            return ActionResult.error("Wartość poza zakresem " + min + "–" + max + ".");
        plugin.getConfig().set(key.trim(), value);
        plugin.saveConfig();
        return ActionResult.ok("Zapisano " + key + " = " + value + ".");
    }

    private ActionResult setLanguage(String code) {
        // The match is exact and case-sensitive, so "PL" is rejected; a null code is rejected too,
        // because "pl".equals(null) is false.
        if (!"pl".equals(code) && !"en".equals(code))
            return ActionResult.error("Język: pl lub en.");
        plugin.setLanguage(code);
        return ActionResult.ok("Język = " + code + ".");
    }

    // ========================= pomocnicze =========================

    private boolean discordConfigured() {
        // Counts as configured only when Discord is enabled and the token is non-blank and differs
        // from the literal default checked here.
        String token = cfg.discordToken();
        return cfg.discordEnabled() && token != null && !token.isBlank()
                && !"WKLEJ_TOKEN_BOTA".equals(token);
    }

    private String accountJson(BellAccount a) {
        // status is the enum name; premium is true whenever a premium UUID is set; vipUntil,
        // registeredAt and lastLogin are written as bare numbers.
        return "{\"nick\":\"" + esc(a.getMcNick())
                + "\",\"status\":\"" + esc(a.getStatus().name())
                + "\",\"discordLinked\":" + a.isDiscordLinked()
                + ",\"discordName\":\"" + esc(nullToEmpty(a.getDiscordName()))
                + "\",\"discordId\":\"" + esc(nullToEmpty(a.getDiscordId()))
                + "\",\"premium\":" + (a.getPremiumUuid() != null)
                + ",\"vipActive\":" + a.isVipActive()
                + ",\"vipUntil\":" + a.getVipUntil()
                + ",\"vipTokens\":" + a.getVipTokens()
                + ",\"regIp\":\"" + esc(nullToEmpty(a.getRegIp()))
                + "\",\"registeredAt\":" + a.getRegisteredAt()
                + ",\"lastLogin\":" + a.getLastLogin() + "}";
    }

    /** Wykonanie pracy SQL synchronicznie na bieżącym wątku. */
    private <T> T db(Callable<T> task) {
        // Runs on whatever thread called it. Any exception, checked or not, is wrapped in a
        // RuntimeException, so view callers propagate it and invoke reports it through its general
        // catch.
        try {
            return task.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Kick itp. — wyłącznie na głównym wątku Bukkita. */
    private void runSync(Runnable r) {
        // On the main thread the task runs at once. From any other thread it is handed to the
        // Bukkit scheduler, which runs it on the main thread later.
        if (Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTask(plugin, r);
    }

    private static int parseInt(String s, int def) {
        // Null, blank or malformed input returns the default; "abc" gives def and " 3 " gives 3
        // after trimming.
        if (s == null || s.isBlank()) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null becomes an empty string. Backslashes are escaped before quotes so the added escape
     * characters are not escaped again. Control characters, line breaks among them, are written as
     * unicode escapes, as JSON allows none raw inside a string.
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (char c : s.replace("\\", "\\\\").replace("\"", "\\\"").toCharArray()) {
            if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
