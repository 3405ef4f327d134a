/*
 * Reads every setting and message through two delegates: a supplier that fetches the current
 * `FileConfiguration` on each call, and a `LangManager` that resolves message keys. Each setting
 * getter is a single Bukkit lookup with a hard-coded default, which applies when the key is
 * absent. No value is cached, so a config reload or language switch shows up on the next call. The
 * exception is any caller that copied a value once.
 */
package pl.evtara.bellgate;

import java.util.List;
import java.util.function.Supplier;

import org.bukkit.configuration.file.FileConfiguration;

import pl.evtara.bellgate.config.LangManager;

/** Eleganckie getery dla config.yml + dostep do komunikatow jezykowych. */
public class BellConfig {

    /**
     * Called on every getter so that a replaced config object after a reload is picked up, instead
     * of a reference held from construction.
     */
    private final Supplier<FileConfiguration> configSupplier;
    /**
     * Shared with the plugin, which reloads it when the language changes; the message getters
     * below only forward keys to it.
     */
    private final LangManager lang;

    public BellConfig(Supplier<FileConfiguration> configSupplier, LangManager lang) {
        this.configSupplier = configSupplier;
        this.lang = lang;
    }

    // Dostep leniwy - po przeladowaniu nadal zwraca aktualny obiekt configu.
    private FileConfiguration cfg() { return configSupplier.get(); }

    /** Surowy dostep do configu. */
    public FileConfiguration raw() { return cfg(); }

    /**
     * Gives callers direct access to message keys that have no dedicated getter here.
     */
    public LangManager lang() { return lang; }

    // ---- auth ----
    public int loginTimeoutSeconds() { return cfg().getInt("auth.loginTimeoutSeconds", 60); }
    /**
     * Read once when `AuthManager` is built at enable time, so a later change to this key takes
     * effect only after the plugin is re-enabled.
     */
    public int sessionMinutes() { return cfg().getInt("auth.sessionMinutes", 15); }
    public int maxLoginAttempts() { return cfg().getInt("auth.maxLoginAttempts", 5); }
    public boolean trustedIpLogin() { return cfg().getBoolean("auth.trustedIpLogin", true); }
    public boolean discordConfirmNewIp() { return cfg().getBoolean("auth.discordConfirmNewIp", true); }
    /**
     * Seconds, like `loginTimeoutSeconds`; with no key present, a pending confirmation gets 120
     * seconds against 60 for login.
     */
    public int confirmTimeoutSeconds() { return cfg().getInt("auth.confirmTimeoutSeconds", 120); }

    // ---- bramka ----
    public boolean gateEnabled() { return cfg().getBoolean("gate.enabled", true); }

    // ---- bezpieczenstwo ----
    public boolean logLoginAttempts() { return cfg().getBoolean("security.logLoginAttempts", true); }
    public boolean autoBlockIpOnDiscordDeny() { return cfg().getBoolean("security.autoBlockIpOnDiscordDeny", true); }
    public boolean blockKnownIpsOnAccountBan() { return cfg().getBoolean("security.blockKnownIpsOnAccountBan", true); }
    /**
     * Defaults to true, so with no key present a second connection to an account already logged in
     * is refused.
     */
    public boolean rejectDuplicateWhenLoggedIn() { return cfg().getBoolean("security.rejectDuplicateWhenLoggedIn", true); }

    // ---- discord ----
    public boolean discordEnabled() { return cfg().getBoolean("discord.enabled", false); }
    /**
     * Defaults to an empty string rather than null. The plugin's startup check treats blank and
     * null tokens alike and does not start the bot.
     */
    public String discordToken() { return cfg().getString("discord.token", ""); }
    /**
     * Id settings are read as strings and default to the string "0" rather than null, so callers
     * always receive a non-null string when the key is absent.
     */
    public String discordGuildId() { return cfg().getString("discord.guildId", "0"); }
    public String discordRoleId() { return cfg().getString("discord.registeredRoleId", "0"); }
    /**
     * Passed to `RegistrationService` once at Discord startup, so a change here applies only after
     * the bot is rebuilt.
     */
    public int discordPasswordLen() { return cfg().getInt("discord.passwordLength", 10); }

    // ---- vip ----
    public String vipGroup() { return cfg().getString("vip.group", "vip"); }
    public int vipDays() { return cfg().getInt("vip.days", 30); }
    public String vipDiscordRoleId() { return cfg().getString("vip.discordRoleId", "0"); }
    /**
     * Converted to a repeating task period at enable time, with values below 1 raised to 1 minute
     * there.
     */
    public int vipCheckMinutes() { return cfg().getInt("vip.checkIntervalMinutes", 10); }

    /** Uprawnienia VIP w ekosystemie Bell*; domyslna lista, gdy config jej nie podaje. */
    public List<String> vipEcosystemPermissions() {
        // With the Bukkit API, a missing key yields an empty list rather than null. The null check
        // is kept as an extra guard.
        List<String> configured = cfg().getStringList("vip.ecosystem-permissions");
        // An explicitly empty list in config also falls back to the defaults, so the permission
        // set cannot be cleared through config.
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        // `List.of` is immutable, so a caller that tries to add to or edit the fallback list gets
        // an exception.
        return List.of(
                "bellgate.vip",
                "bellmarket.vip",
                "bellchat.channel.vip",
                "belllandspro.group.vip",
                "belltradepro.market.limit.50",
                "belllands.warps.10");
    }

    // ---- FastLogin ----
    public boolean fastLoginEnabled() { return cfg().getBoolean("fastlogin.enabled", true); }

    // ---- Tipply webhook ----
    public boolean tipplyWebhookEnabled() { return cfg().getBoolean("tipply.webhook.enabled", false); }
    /**
     * Defaults to the loopback address, so with no key present the webhook listens only for local
     * connections.
     */
    public String tipplyWebhookBind() { return cfg().getString("tipply.webhook.bind", "127.0.0.1"); }
    public int tipplyWebhookPort() { return cfg().getInt("tipply.webhook.port", 8791); }
    public String tipplyWebhookPath() { return cfg().getString("tipply.webhook.path", "/bellgate/vip"); }
    /**
     * Defaults to an empty string when the key is absent.
     */
    public String tipplyWebhookSecret() { return cfg().getString("tipply.webhook.secret", ""); }

    // ---- migracja AuthMe ----
    public String authmeSqlite() { return cfg().getString("migration.authme.sqliteFile", "plugins/AuthMe/authme.db"); }
    public String authmeTable() { return cfg().getString("migration.authme.table", "authme"); }

    // ---- jezyk ----
    public String language() { return cfg().getString("language", "en"); }

    // ---- komunikaty ----
    public String prefix() { return lang.get("prefix"); }
    public String notWhitelisted() { return lang.get("notWhitelisted"); }
    public String ipBanned() { return lang.get("ipBanned"); }
    public String accountInUse() { return lang.get("accountInUse"); }
    public String loginPrompt() { return lang.get("loginPrompt"); }
    public String loginSuccess() { return lang.get("loginSuccess"); }
    public String loginFail() { return lang.get("loginFail"); }
    public String loginTimeout() { return lang.get("loginTimeout"); }
    public String alreadyLoggedIn() { return lang.get("alreadyLoggedIn"); }
    public String changeSuccess() { return lang.get("changeSuccess"); }
    public String changeFail() { return lang.get("changeFail"); }
    public String changeUsage() { return lang.get("changeUsage"); }
    public String onlyPlayers() { return lang.get("onlyPlayers"); }
    public String autoLoginTrusted() { return lang.get("autoLoginTrusted"); }
    public String autoLoginFastLogin() { return lang.get("autoLoginFastLogin"); }
    public String confirmPrompt() { return lang.get("confirmPrompt"); }
    public String confirmApproved() { return lang.get("confirmApproved"); }
    public String confirmDenied() { return lang.get("confirmDenied"); }
    public String confirmTimeout() { return lang.get("confirmTimeout"); }
    public String confirmDmFailed() { return lang.get("confirmDmFailed"); }
}
