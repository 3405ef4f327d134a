package pl.evtara.bellgate.auth;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Przechowuje, kto jest aktualnie zalogowany w biezacej sesji serwera
 * oraz licznik nieudanych prob logowania.
 *
 * Dodatkowo zyje tu "sesja" - zapamietana pod nickiem razem z IP i czasem
 * wygasniecia; przy ponownym wejsciu z tego samego IP przed wygasnieciem
 * sesja jest wazna. Sesje sa tylko w pamieci i koncza sie po restarcie.
 */
public class AuthManager {

    // kto jest obecnie zalogowany (dostep z wielu watkow, stad concurrent)
    private final Set<UUID> loggedIn = ConcurrentHashMap.newKeySet();
    // nicki zalogowanych (lowercase)
    private final Set<String> loggedInNicks = ConcurrentHashMap.newKeySet();
    // liczba nieudanych prob hasla per gracz (do kicka po przekroczeniu limitu)
    private final Map<UUID, Integer> attempts = new ConcurrentHashMap<>();
    // "zapamiętaj sesję" - nick (lowercase) -> sesja z IP i wygasnięciem
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final long sessionMillis;

    public AuthManager(int sessionMinutes) {
        // Multiplying by a long literal keeps the product from overflowing int. For example, 30
        // minutes gives 1_800_000 ms. Zero or negative disables sessions.
        this.sessionMillis = sessionMinutes * 60_000L;
    }

    public boolean isLoggedIn(Player player) {
        return loggedIn.contains(player.getUniqueId());
    }

    public boolean isNickLoggedIn(String nick) {
        // Null-safe. Lowercases the nick to match the keys written by setLoggedIn.
        return nick != null && loggedInNicks.contains(nick.toLowerCase());
    }

    public void setLoggedIn(Player player) {
        loggedIn.add(player.getUniqueId());
        loggedInNicks.add(player.getName().toLowerCase());
        // A successful login clears the failed-password counter.
        attempts.remove(player.getUniqueId());
    }

    /** Wymusza zalogowanie i otwiera sesje. */
    public void forceLogin(Player player) {
        setLoggedIn(player);
        openSession(player);
    }

    /**
     * Clears login state and the counter but leaves the session in place, so rejoining from the
     * same IP before expiry still counts as a valid session.
     */
    public void logout(Player player) {
        loggedIn.remove(player.getUniqueId());
        loggedInNicks.remove(player.getName().toLowerCase());
        attempts.remove(player.getUniqueId());
    }

    /** Zwraca liczbe prob po inkrementacji. */
    public int incrementAttempts(Player player) {
        // merge increments atomically per player. The first failure returns 1.
        return attempts.merge(player.getUniqueId(), 1, Integer::sum);
    }

    // --- sesja "zapamietaj" --------------------------------------------

    /** Czy gracz ma wazna sesje (nie wygasla + to to samo IP). */
    public boolean hasValidSession(Player player) {
        if (sessionMillis <= 0) return false; // sesje wylaczone w configu
        Session s = sessions.get(player.getName().toLowerCase());
        if (s == null) return false;
        // Expired sessions are only removed here, when they are checked.
        if (s.expiry < System.currentTimeMillis()) {
            sessions.remove(player.getName().toLowerCase()); // wygasla - posprzataj
            return false;
        }
        String ip = playerIp(player);
        // The session is bound to the IP. An unknown address never matches.
        return ip != null && ip.equals(s.ip);
    }

    public void openSession(Player player) {
        if (sessionMillis <= 0) return;
        // Replaces any earlier session for this nick and restarts the expiry from now.
        sessions.put(player.getName().toLowerCase(),
                new Session(playerIp(player), System.currentTimeMillis() + sessionMillis));
    }

    private static String playerIp(Player player) {
        return player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
    }

    private record Session(String ip, long expiry) { }
}
