package pl.evtara.bellgate.vip;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Punkt rozszerzenia "ekosystemu Bell*".
 *
 * Inne pluginy rejestruja tu hooki po stabilnym id i dostaja UUID gracza
 * przy zmianie, nadaniu lub odebraniu VIP. Hooki sa odpalane na glownym watku;
 * stan VIP czytaja same.
 *
 * Przyklad:
 *
 *   VipEcosystemHooks.registerOnce("bellfun", uuid -> {
 *       // przelacz uprawnienia gracza
 *   });
 */
public final class VipEcosystemHooks {

    /** Hooki plugin-specific (stabilne id -> hook). */
    private static final Map<String, Consumer<UUID>> HOOKS_BY_ID = new ConcurrentHashMap<>();
    /** Hooki tylko na nadanie VIP. */
    private static final Map<String, Consumer<UUID>> GRANTED_HOOKS_BY_ID = new ConcurrentHashMap<>();
    /** Hooki tylko na odebranie VIP. */
    private static final Map<String, Consumer<UUID>> REVOKED_HOOKS_BY_ID = new ConcurrentHashMap<>();

    /** Hooki z przestarzalego register(): bez id, zostaja w ON_CHANGED po kazdej przebudowie. */
    private static final CopyOnWriteArrayList<Consumer<UUID>> LEGACY_HOOKS = new CopyOnWriteArrayList<>();

    /** Aktualnie aktywne listy dla notify*. */
    private static final CopyOnWriteArrayList<Consumer<UUID>> ON_CHANGED = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Consumer<UUID>> ON_GRANTED = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Consumer<UUID>> ON_REVOKED = new CopyOnWriteArrayList<>();

    /**
     * Set by init. Until then every notify method returns without running any hook.
     */
    private static Plugin plugin;

    private VipEcosystemHooks() {}

    public static void init(Plugin bellGate) {
        plugin = bellGate;
    }

    /** Deprecated: uzyj registerOnce(id, hook). */
    @Deprecated
    public static void register(Consumer<UUID> hook) {
        // Hooks added here go straight into the active list, and are kept in LEGACY_HOOKS so that
        // rebuildActiveHooks adds them back.
        if (hook != null) {
            LEGACY_HOOKS.add(hook);
            ON_CHANGED.add(hook);
        }
    }

    /**
     * Rejestruje uniwersalny hook jednoznacznie po stabilnym id.
     * Powtorna rejestracja tego samego id zastepuje poprzednio zarejestrowany hook.
     */
    public static boolean registerOnce(String id, Consumer<UUID> hook) {
        if (id == null || hook == null) return false;
        // Re-registering an id replaces the earlier hook, so a reloaded plugin's hook fires only
        // once.
        HOOKS_BY_ID.put(id, hook);
        rebuildActiveHooks();
        return true;
    }

    /** Rejestruje tylko callback nadania VIP. Idempotentne po id. */
    public static boolean registerGrantedOnce(String id, Consumer<UUID> hook) {
        if (id == null || hook == null) return false;
        GRANTED_HOOKS_BY_ID.put(id, hook);
        rebuildActiveHooks();
        return true;
    }

    /** Rejestruje tylko callback utraty VIP. Idempotentne po id. */
    public static boolean registerRevokedOnce(String id, Consumer<UUID> hook) {
        if (id == null || hook == null) return false;
        REVOKED_HOOKS_BY_ID.put(id, hook);
        rebuildActiveHooks();
        return true;
    }

    /**
     * Usuwa callbacki danego modulu po id.
     */
    public static void unregister(String id) {
        if (id == null) return;
        // The non-short-circuit | makes all three maps drop the id even after an earlier one
        // matched.
        boolean changed = HOOKS_BY_ID.remove(id) != null
                | GRANTED_HOOKS_BY_ID.remove(id) != null
                | REVOKED_HOOKS_BY_ID.remove(id) != null;
        if (changed) {
            rebuildActiveHooks();
        }
    }

    /** Powiadamia o nadaniu VIP. */
    public static void notifyVipGranted(UUID uuid) {
        if (plugin == null || uuid == null || ON_GRANTED.isEmpty()) return;
        for (Consumer<UUID> hook : ON_GRANTED) {
            // Each hook is its own scheduled task, so one hook throwing does not stop the others.
            // Hooks run on the main thread on a later tick, never inside this call.
            Bukkit.getScheduler().runTask(plugin, () -> hook.accept(uuid));
        }
    }

    /** Powiadamia o odebraniu VIP. */
    public static void notifyVipRevoked(UUID uuid) {
        if (plugin == null || uuid == null || ON_REVOKED.isEmpty()) return;
        for (Consumer<UUID> hook : ON_REVOKED) {
            Bukkit.getScheduler().runTask(plugin, () -> hook.accept(uuid));
        }
    }

    /** Odpala wszystkie zarejestrowane hooki na glownym watku, dla danego gracza. */
    public static void notifyVipChanged(UUID uuid) {
        if (plugin == null || uuid == null || ON_CHANGED.isEmpty()) return;
        for (Consumer<UUID> hook : ON_CHANGED) {
            Bukkit.getScheduler().runTask(plugin, () -> hook.accept(uuid));
        }
    }

    /**
     * The active lists are cleared and refilled on every registration change. Their order follows
     * map iteration order, not registration order.
     */
    private static void rebuildActiveHooks() {
        ON_CHANGED.clear();
        ON_GRANTED.clear();
        ON_REVOKED.clear();

        // While belllp is registered, only the belllandspro change hook is left out. Its granted
        // and revoked hooks are still added below.
        boolean bellLpActive = HOOKS_BY_ID.containsKey("belllp");
        for (Map.Entry<String, Consumer<UUID>> entry : HOOKS_BY_ID.entrySet()) {
            // Gdy zarejestrowany jest belllp, hook belllandspro jest pomijany.
            if (bellLpActive && "belllandspro".equals(entry.getKey())) {
                continue;
            }
            ON_CHANGED.add(entry.getValue());
        }
        ON_CHANGED.addAll(LEGACY_HOOKS);
        ON_GRANTED.addAll(GRANTED_HOOKS_BY_ID.values());
        ON_REVOKED.addAll(REVOKED_HOOKS_BY_ID.values());
    }
}
