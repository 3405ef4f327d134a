/*
 * Bukkit plugin entry point that builds and wires the login gate, Discord bot, VIP handling and
 * admin tools at enable time, then tears them down at disable time. `onEnable` runs in a fixed
 * order: config and language first, then the database, where a failure disables the plugin and
 * stops setup. Next come the repositories and auth services, then the listeners and commands that
 * share those same instances, VIP scheduling and the webhook, and finally the optional Discord
 * bot. The fields hold the long-lived objects so that the getters, `setLanguage`,
 * `restartTipplyWebhook` and `onDisable` can reach them later. `onDisable` checks each field for
 * null because setup may have stopped part way.
 */
package pl.evtara.bellgate;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

import pl.evtara.bellgate.auth.AuthManager;
import pl.evtara.bellgate.auth.FastLoginHook;
import pl.evtara.bellgate.auth.LoginConfirmService;
import pl.evtara.bellgate.auth.PasswordHasher;
import pl.evtara.bellgate.auth.command.ChangePasswordCommand;
import pl.evtara.bellgate.auth.command.LoginCommand;
import pl.evtara.bellgate.auth.command.PolaczCommand;
import pl.evtara.bellgate.auth.listener.AuthListener;
import pl.evtara.bellgate.auth.listener.GateListener;
import pl.evtara.bellgate.command.BellGateCommand;
import pl.evtara.bellgate.config.LangManager;
import pl.evtara.bellgate.db.Database;
import pl.evtara.bellgate.discord.DiscordManager;
import pl.evtara.bellgate.discord.LinkService;
import pl.evtara.bellgate.discord.RegistrationService;
import pl.evtara.bellgate.gui.AdminGui;
import pl.evtara.bellgate.gui.GuiListener;
import pl.evtara.bellgate.integration.BellHubModule;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.store.SecurityRepository;
import pl.evtara.bellgate.vip.BellMarketHook;
import pl.evtara.bellgate.vip.LuckPermsHook;
import pl.evtara.bellgate.vip.TipplyWebhookServer;
import pl.evtara.bellgate.vip.VipEcosystemHooks;
import pl.evtara.bellgate.vip.VipService;

/**
 * Glowna klasa BellGate.
 * Przeplyw: bramka whitelist -> logowanie -> potwierdzanie IP przez Discord -> panel admina.
 */
public class BellGate extends JavaPlugin {

    /**
     * Stays null if the `Database` constructor throws, and `onDisable` then skips closing it.
     */
    private Database database;
    private BellConfig config;
    private LangManager langManager;
    /**
     * Assigned only when Discord is enabled and a token is present, so it stays null in every
     * other case.
     */
    private DiscordManager discord;
    private TipplyWebhookServer tipplyWebhook;

    private AccountRepository accountRepository;
    private SecurityRepository securityRepository;
    private PasswordHasher passwordHasher;
    private VipService vipService;

    @Override
    public void onEnable() {
        // Printed before anything else, so the banner appears even if the database setup below
        // fails.
        printBanner();
        // Writes the bundled default config only when none exists, so the reads below find the
        // shipped keys.
        saveDefaultConfig();
        // Created before `BellConfig` because the config wrapper holds this instance for its
        // message getters.
        langManager = new LangManager(this);
        // A method reference rather than a captured object, so `BellConfig` sees the new config
        // after a reload.
        config = new BellConfig(this::getConfig, langManager);

        // --- baza ---
        try {
            database = new Database(this, getConfig().getConfigurationSection("database"));
            database.initSchema();
        } catch (SQLException ex) {
            getLogger().severe("Nie udalo sie polaczyc z baza danych: " + ex.getMessage());
            // Disabling here lets Bukkit run `onDisable` while later fields are still null, which
            // is why that method checks each of them.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        AccountRepository repo = new AccountRepository(database);
        SecurityRepository security = new SecurityRepository(database);
        // Local variables are passed to the constructors below, and the fields keep the same
        // instances for the public getters.
        this.accountRepository = repo;
        this.securityRepository = security;
        PasswordHasher hasher = new PasswordHasher();
        this.passwordHasher = hasher;

        // The session length is read once here, so editing it later has no effect until the plugin
        // is enabled again.
        AuthManager auth = new AuthManager(config.sessionMinutes());
        LoginConfirmService confirmService = new LoginConfirmService(this, auth, repo, security, config);

        FastLoginHook fastLoginHook = new FastLoginHook(this);
        fastLoginHook.tryRegister();

        // --- listenery ---
        GateListener gate = new GateListener(repo, security, auth, config);
        // This listener is also handed to `LoginCommand` and later receives the Discord manager in
        // `startDiscord`.
        AuthListener authListener = new AuthListener(this, auth, config, repo, confirmService, security, fastLoginHook);
        getServer().getPluginManager().registerEvents(gate, this);
        getServer().getPluginManager().registerEvents(authListener, this);

        // --- komendy logowania ---
        TabCompleter noSuggest = (s, c, a, args) -> Collections.emptyList();
        // `getCommand` returns null for a command not declared in `plugin.yml`. `requireNonNull`
        // turns that into an exception that aborts enabling.
        PluginCommand loginCmd = Objects.requireNonNull(getCommand("login"));
        loginCmd.setExecutor(new LoginCommand(this, repo, security, auth, hasher, config, authListener, confirmService));
        loginCmd.setTabCompleter(noSuggest);
        PluginCommand changeCmd = Objects.requireNonNull(getCommand("changepassword"));
        changeCmd.setExecutor(new ChangePasswordCommand(this, repo, auth, hasher, config));
        changeCmd.setTabCompleter(noSuggest);

        // --- VIP (ekosystem Bell*) ---
        LuckPermsHook luckPerms = LuckPermsHook.tryHook(getLogger());
        BellMarketHook bellMarket = new BellMarketHook(getLogger());
        this.vipService = new VipService(config, repo, luckPerms, bellMarket, getLogger());
        VipEcosystemHooks.init(this);

        // --- panel admina (GUI) ---
        AdminGui adminGui = new AdminGui(this, repo, security, config);
        getServer().getPluginManager().registerEvents(
                new GuiListener(this, repo, security, vipService, adminGui, config, hasher), this);

        // --- /bellgate ---
        BellGateCommand admin = new BellGateCommand(this, repo, hasher, config, vipService, adminGui);
        Objects.requireNonNull(getCommand("bellgate")).setExecutor(admin);
        // The same object serves as both executor and tab completer for the admin command.
        Objects.requireNonNull(getCommand("bellgate")).setTabCompleter(admin);

        LinkService linkService = new LinkService(repo, 5);
        PluginCommand polaczCmd = Objects.requireNonNull(getCommand("polacz"));
        polaczCmd.setExecutor(new PolaczCommand(this, repo, auth, linkService, config));
        polaczCmd.setTabCompleter(noSuggest);

        // --- cykliczne sprawdzanie wygaslych VIP ---
        long ticks = Math.max(1, config.vipCheckMinutes()) * 60L * 20L;
        // The check runs off the main server thread, with the same value used for the first delay
        // and the period.
        getServer().getScheduler().runTaskTimerAsynchronously(this, vipService::runExpiryCheck, ticks, ticks);

        // Kept in a field so that `onDisable` and `restartTipplyWebhook` can stop this exact
        // instance.
        this.tipplyWebhook = new TipplyWebhookServer(this, config, vipService);
        tipplyWebhook.start();

        // --- Discord ---
        startDiscord(repo, hasher, linkService, vipService, confirmService, authListener);

        // Registration is attempted only when that plugin is loaded. Catching `Throwable` also
        // covers linkage errors, so a failure only logs a warning.
        if (getServer().getPluginManager().getPlugin("BellHub") != null) {
            try {
                BellHubModule.register(this);
                getLogger().info("Zarejestrowano modul BellGate w panelu BellHub.");
            } catch (Throwable t) {
                getLogger().warning("Nie udalo sie zarejestrowac modulu BellHub: " + t.getMessage());
            }
        }

        // `safeCount` turns a runtime failure into -1, so this log line cannot abort enabling.
        getLogger().info("BellGate wlaczony. Kont na bialej liscie: " + safeCount(repo));
    }

    private void startDiscord(AccountRepository repo, PasswordHasher hasher, LinkService linkService,
                              VipService vipService, LoginConfirmService confirmService, AuthListener authListener) {
        // When Discord is disabled, `discord` stays null and `onDisable` skips shutdown.
        if (!config.discordEnabled()) {
            return;
        }
        String token = config.discordToken();
        // A null, blank, or exactly-matching fixed literal token is treated as missing, and the
        // bot is not created.
        if (token == null || token.isBlank() || token.equals("WKLEJ_TOKEN_BOTA")) {
            getLogger().warning("[Discord] Wlaczony, ale brak tokenu w config.yml - bot nie wystartuje.");
            return;
        }
        RegistrationService reg = new RegistrationService(repo, hasher, config.discordPasswordLen());

        // Bot startuje asynchronicznie, poza watkiem glownym serwera.
        discord = new DiscordManager(this, config, reg, linkService, confirmService);
        vipService.setDiscord(discord);
        authListener.setDiscord(discord);
        // Startup runs on an async task so bot connection work does not block the main thread; any
        // exception is logged, not rethrown.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                discord.start();
            } catch (Exception ex) {
                getLogger().severe("[Discord] Nie udalo sie uruchomic bota: " + ex.getMessage());
            }
        });
    }

    @Override
    public void onDisable() {
        // The database is closed last, after the webhook and Discord services that were built on
        // its repositories.
        if (tipplyWebhook != null) {
            tipplyWebhook.stop();
        }
        if (discord != null) {
            discord.shutdown();
        }
        if (database != null) {
            database.close();
        }
    }

    public LangManager getLangManager() {
        return langManager;
    }

    /**
     * Returns null if enabling stopped at the database step, because this field is assigned only
     * after that step.
     */
    public AccountRepository getAccountRepository() {
        return accountRepository;
    }

    public SecurityRepository getSecurityRepository() {
        return securityRepository;
    }

    public PasswordHasher getPasswordHasher() {
        return passwordHasher;
    }

    public VipService getVipService() {
        return vipService;
    }

    public BellConfig getBellConfig() {
        return config;
    }

    /** Zmienia jezyk, zapisuje config i przeladowuje pliki jezykowe. */
    public void setLanguage(String code) {
        // Writes the code to the in-memory config, saves it to disk, then reloads the language
        // files, so `BellConfig.language()` and the messages change together.
        getConfig().set("language", code);
        saveConfig();
        langManager.reload();
    }

    /** Restart serwera webhooka Tipply z aktualnym configiem. */
    public void restartTipplyWebhook() {
        // The running server is stopped before the replacement is built, so the new instance reads
        // the current bind, port, path and secret.
        if (tipplyWebhook != null) {
            tipplyWebhook.stop();
        }
        this.tipplyWebhook = new TipplyWebhookServer(this, config, vipService);
        tipplyWebhook.start();
    }

    /**
     * Catches only runtime exceptions and returns -1 as the count, so a failing query shows up as
     * -1 in the enable log instead of aborting enabling.
     */
    private int safeCount(AccountRepository repo) {
        try {
            return repo.countAll();
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    private void printBanner() {
        // Logotyp ASCII w konsoli.
        ConsoleCommandSender c = Bukkit.getConsoleSender();
        // The section-sign sequences are Minecraft colour and format codes; the reset code prints
        // a blank spacer line.
        c.sendMessage("\u00a7r");
        c.sendMessage("\u00a76  ██████╗ ███████╗██╗     ██╗          ");
        c.sendMessage("\u00a76  ██╔══██╗██╔════╝██║     ██║          ");
        c.sendMessage("\u00a76  ██████╔╝█████╗  ██║     ██║          ");
        c.sendMessage("\u00a76  ██╔══██╗██╔══╝  ██║     ██║          ");
        c.sendMessage("\u00a76  ██████╔╝███████╗███████╗███████╗\u00a7r\u00a7f Gate");
        c.sendMessage("\u00a76  ╚═════╝ ╚══════╝╚══════╝╚══════╝     ");
        c.sendMessage("\u00a7r");
        // The version shown is read from the plugin description at runtime.
        c.sendMessage("\u00a77  Version \u00a7f" + getDescription().getVersion()
                + "  \u00a77│  Author \u00a7bFenwick");
        c.sendMessage("\u00a77  Status  \u00a76Paid \u00a77│ \u00a77Auth · Discord · VIP");
        c.sendMessage("\u00a7r");
    }
}
