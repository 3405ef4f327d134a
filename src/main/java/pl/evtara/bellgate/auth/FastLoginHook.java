package pl.evtara.bellgate.auth;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.auth.listener.AuthListener;
import pl.evtara.bellgate.store.SecurityRepository;

/**
 * Integracja z FastLogin: po evencie auto-loginu FastLogin zapamietujemy
 * nick, a tryConsumePremiumLogin wpuszcza takiego gracza bez hasla.
 *
 * tryRegister sprawdza czy FastLogin jest obecny - jak nie,
 * integracja jest nieaktywna.
 */
public final class FastLoginHook implements Listener {

    private final Plugin plugin;
    private final Logger log;
    // Nicki (lowercase) osob, ktore FastLogin przepuscil przez auto-login
    private final Set<String> pendingPremium = ConcurrentHashMap.newKeySet();

    /**
     * Set only after a successful registration, so a failed attempt can be retried by calling
     * tryRegister again.
     */
    private boolean registered;

    public FastLoginHook(Plugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /** Rejestruje listener jesli FastLogin jest obecny. Idempotentne. */
    public void tryRegister() {
        if (registered) return;
        // Checked first so that a missing plugin ends quietly, without trying to load its event
        // class.
        if (Bukkit.getPluginManager().getPlugin("FastLogin") == null) {
            log.info("[FastLogin] Plugin nie wykryty - pomijam integracje.");
            return;
        }
        try {
            // The event class is loaded by name, so this class has no compile-time dependency on
            // FastLogin.
            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClass = (Class<? extends Event>) Class
                    .forName("com.github.games647.fastlogin.bukkit.event.BukkitFastLoginAutoLoginEvent");
            // Passing true for ignoreCancelled means cancelled auto-login events never mark the
            // player as premium.
            plugin.getServer().getPluginManager().registerEvent(eventClass, this, EventPriority.NORMAL,
                    (listener, event) -> onFastLoginAuto(event), plugin, true);
            registered = true;
            log.info("[FastLogin] Integracja aktywna (BukkitFastLoginAutoLoginEvent).");
        } catch (ClassNotFoundException e) {
            log.warning("[FastLogin] Brak klasy eventu - zaktualizuj FastLogin.");
        } catch (Exception e) {
            log.warning("[FastLogin] Nie udalo sie zarejestrowac listenera: " + e.getMessage());
        }
    }

    /** Lapie event auto-loginu FastLogin i zapamietuje nick osoby premium. */
    private void onFastLoginAuto(Event event) {
        try {
            // getSession and getUsername are looked up by reflection. A missing method or a null
            // session just leaves the nick unqueued.
            Method getSession = event.getClass().getMethod("getSession");
            Object session = getSession.invoke(event);
            if (session == null) return;
            Method getUsername = session.getClass().getMethod("getUsername");
            String nick = (String) getUsername.invoke(session);
            if (nick == null || nick.isBlank()) return;
            // Locale.ROOT makes these keys match the lowercasing in tryConsumePremiumLogin on any
            // server locale.
            pendingPremium.add(nick.toLowerCase(Locale.ROOT));
            log.fine("[FastLogin] Premium auto-login queued for " + nick);
        } catch (ReflectiveOperationException e) {
            log.warning("[FastLogin] Blad odczytu eventu: " + e.getMessage());
        }
    }

    /**
     * Jesli FastLogin oznaczyl tego gracza jako premium - wchodzi bez hasla,
     * z pelna sesja. Zwraca true gdy gracz "wszedl" przez FastLogin, wtedy
     * caller pomija normalny flow logowania.
     */
    public boolean tryConsumePremiumLogin(Player player, AuthManager auth, SecurityRepository security,
                                          BellConfig cfg, AuthListener authListener, Component successMessage) {
        // consume to remove - jesli false, to nie byl FastLogin, lecimy normalnie
        if (!pendingPremium.remove(player.getName().toLowerCase(Locale.ROOT))) return false;

        // The remove above makes the marker single-use, so a later join needs a fresh FastLogin
        // event.
        auth.forceLogin(player);
        auth.openSession(player);
        // Stops the login timeout so it does not kick a player who is now logged in.
        authListener.clearTimeout(player);
        // Null when no address is known. AuthAuditLog then skips the entry.
        String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
        AuthAuditLog.log(plugin, cfg, security, player.getName(), ip, "FASTLOGIN_OK");
        player.sendMessage(successMessage);
        return true;
    }
}
