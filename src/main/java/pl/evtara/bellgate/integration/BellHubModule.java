/*
 * Exposes BellGate to the BellHub panel as a BellModule with fixed identity strings, a dashboard
 * of live counts, view rendering and a list of actions. Rendering views and running actions are
 * both handed to one GateAdmin built from the same plugin, while this class only dispatches and
 * declares what the hub can offer. Instances come only from register, because the constructor is
 * private, and register publishes the module through Bukkit's services manager.
 */
package pl.evtara.bellgate.integration;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.BellGate;
import pl.evtara.hub.api.ActionDef;
import pl.evtara.hub.api.ActionField;
import pl.evtara.hub.api.ActionResult;
import pl.evtara.hub.api.Actor;
import pl.evtara.hub.api.BellModule;
import pl.evtara.hub.api.HubAction;
import pl.evtara.hub.api.MapFilter;
import pl.evtara.hub.api.MapMarker;
import pl.evtara.hub.api.Stat;

/**
 * Moduł BellHub dla BellGate: statystyki, widoki i akcje zarządzania kontami.
 */
public final class BellHubModule implements BellModule {

    private final BellGate plugin;
    private final GateAdmin admin;

    /**
     * The GateAdmin is built once here and serves every view and invoke call.
     */
    private BellHubModule(BellGate plugin) {
        this.plugin = plugin;
        this.admin = new GateAdmin(plugin);
    }

    /** Rejestruje moduł jako usługę. */
    public static void register(BellGate plugin) {
        // Registered under the BellModule interface at Normal priority with the plugin as owner,
        // which lets the hub look it up as a service.
        Bukkit.getServicesManager()
                .register(BellModule.class, new BellHubModule(plugin), plugin, ServicePriority.Normal);
    }

    @Override
    public String id() {
        return "bellgate";
    }

    @Override
    public String displayName() {
        return "BellGate";
    }

    @Override
    public String icon() {
        return "lock";
    }

    @Override
    public String permission() {
        return "bellhub.module.bellgate";
    }

    @Override
    public List<Stat> dashboard() {
        // Counts come from the repositories on each call; any exception replaces the whole
        // dashboard with a single stat showing ?.
        try {
            int accounts = plugin.getAccountRepository().countAll();
            int blacklist = plugin.getSecurityRepository().countBlacklist();
            int ipBans = plugin.getSecurityRepository().countIpBans();
            BellConfig cfg = plugin.getBellConfig();
            // Discord shows OK only when it is enabled and the token is non-null, not blank and
            // not equal to the fixed literal compared here; anything else shows Off.
            boolean discord = cfg.discordEnabled()
                    && cfg.discordToken() != null
                    && !cfg.discordToken().isBlank()
                    && !"WKLEJ_TOKEN_BOTA".equals(cfg.discordToken());
            // The language code is shown upper-cased, so pl appears as PL; a null language throws
            // and falls into the catch.
            String lang = cfg.language();
            return List.of(
                    new Stat("Konta", Integer.toString(accounts), "gold"),
                    new Stat("Blacklist", Integer.toString(blacklist), "red"),
                    new Stat("Bany IP", Integer.toString(ipBans), "violet"),
                    new Stat("Discord", discord ? "OK" : "Off", "cyan"),
                    new Stat("Język", lang.toUpperCase(), "silver")
            );
        } catch (Exception e) {
            return List.of(new Stat("BellGate", "?", "silver"));
        }
    }

    @Override
    public List<MapMarker> markers(MapFilter filter) {
        // No map markers are provided for any filter.
        return List.of();
    }

    @Override
    public String view(String viewId, Map<String, String> params) {
        // Unknown view ids yield the string {}; the account view reads its nick from the player
        // parameter, which is null when that key is absent.
        return switch (viewId) {
            case "overview" -> admin.viewOverview();
            case "accounts" -> admin.viewAccounts(params);
            case "account" -> admin.viewAccount(params.get("player"));
            case "blacklist" -> admin.viewBlacklist();
            case "ipbans" -> admin.viewIpBans();
            case "logs" -> admin.viewLogs();
            case "settings" -> admin.viewSettings();
            default -> "{}";
        };
    }

    @Override
    public ActionResult invoke(HubAction action, Actor actor) {
        // Every action is passed unchanged, together with its actor, to GateAdmin.
        return admin.invoke(action, actor);
    }

    @Override
    public List<ActionDef> actions() {
        // Declares each action's id, label, group and input fields; destructive marks the ones
        // that remove, clear or ban, and actions without fields, such as the AuthMe import and
        // reload, take no input.
        return List.of(
                ActionDef.of("account.add", "Dodaj konto na białą listę", "Konta",
                        ActionField.text("nick", "Nick MC (3–16)"),
                        ActionField.text("discordId", "Discord ID (opcjonalnie)")),
                ActionDef.destructive("account.remove", "Usuń konto z białej listy", "Konta",
                        ActionField.text("player", "Nick")),
                ActionDef.of("account.setPassword", "Ustaw hasło konta", "Konta",
                        ActionField.text("player", "Nick"),
                        ActionField.text("password", "Nowe hasło")),
                ActionDef.of("account.grantVip", "Nadaj VIP", "VIP",
                        ActionField.text("player", "Nick"),
                        ActionField.number("days", "Dni (puste = domyślne)")),
                ActionDef.of("account.revokeVip", "Odbierz VIP", "VIP",
                        ActionField.text("player", "Nick")),
                ActionDef.of("account.trustedIp.remove", "Usuń zaufane IP", "Konta",
                        ActionField.text("player", "Nick"),
                        ActionField.text("ip", "Adres IP")),
                ActionDef.destructive("account.trustedIp.clear", "Wyczyść zaufane IP", "Konta",
                        ActionField.text("player", "Nick")),
                ActionDef.destructive("account.ban", "Zbanuj (blacklist + usuń konto)", "Bezpieczeństwo",
                        ActionField.text("player", "Nick"),
                        ActionField.text("reason", "Powód (opcjonalnie)"),
                        ActionField.bool("blockIps", "Zablokuj znane IP")),
                ActionDef.of("blacklist.unban", "Usuń z blacklisty nicków", "Bezpieczeństwo",
                        ActionField.text("player", "Nick")),
                ActionDef.of("ipban.add", "Zablokuj IP", "Bezpieczeństwo",
                        ActionField.text("ip", "Adres IP"),
                        ActionField.text("reason", "Powód"),
                        ActionField.text("relatedNick", "Powiązany nick (opcj.)")),
                ActionDef.destructive("ipban.remove", "Odblokuj IP", "Bezpieczeństwo",
                        ActionField.text("ip", "Adres IP")),
                ActionDef.of("log.blockIp", "Zablokuj IP z logu", "Logi",
                        ActionField.text("ip", "IP"),
                        ActionField.text("nick", "Nick z logu")),
                ActionDef.of("import.authme", "Import z AuthMe (SQLite)", "Migracja"),
                ActionDef.of("vip.sync", "Synchronizuj VIP z LuckPerms", "VIP",
                        ActionField.number("days", "Dni (puste = domyślne)")),
                ActionDef.of("settings.language", "Język pluginu", "Ustawienia",
                        ActionField.select("value", "Język", List.of("pl", "en"))),
                ActionDef.of("settings.setBoolean", "Przełącznik config", "Ustawienia",
                        ActionField.text("key", "Klucz (np. gate.enabled)"),
                        ActionField.bool("enabled", "Włączone")),
                ActionDef.of("settings.setInt", "Liczba w config", "Ustawienia",
                        ActionField.text("key", "Klucz (np. auth.sessionMinutes)"),
                        ActionField.text("value", "Wartość")),
                ActionDef.of("settings.reload", "Przeładuj BellGate", "Ustawienia")
        );
    }
}
