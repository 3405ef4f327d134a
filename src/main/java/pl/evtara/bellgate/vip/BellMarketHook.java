package pl.evtara.bellgate.vip;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Opcjonalny most do sklepu BellMarket.
 *
 * Integracja jest MIEKKA i odbywa sie przez refleksje, zeby BellGate dzialal
 * rownie dobrze BEZ BellMarket — gdy go nie ma, po prostu nic nie robi.
 */
public class BellMarketHook {

    private final Logger log;
    private final boolean available;

    private Method getMethod;
    private Method isReadyMethod;
    private Method giveVipTokensMethod;

    public BellMarketHook(Logger log) {
        this.log = log;
        // Resolved once at construction. If the plugin appears later, this instance stays
        // unavailable.
        this.available = init();
    }

    private boolean init() {
        if (Bukkit.getPluginManager().getPlugin("BellMarket") == null) {
            log.warning("[VIP] BellMarket nie wykryty - tokeny VIP nie beda dodawane do sklepu.");
            return false;
        }
        try {
            // Reflection lets this class load without the API present. A missing class or method
            // signature makes the hook unavailable instead of failing startup.
            Class<?> api = Class.forName("pl.bellmarket.api.BellMarketAPI");
            this.getMethod = api.getMethod("get");
            this.isReadyMethod = api.getMethod("isReady");
            this.giveVipTokensMethod =
                    api.getMethod("giveVipTokens", UUID.class, long.class, String.class);
            log.info("[VIP] BellMarket wykryty - tokeny VIP beda zasilac sklep.");
            return true;
        } catch (ReflectiveOperationException ex) {
            log.warning("[VIP] Nie udalo sie podpiac BellMarketAPI: " + ex.getMessage());
            return false;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Dopisuje graczowi tokeny VIP do BellMarketa.
     * @return true gdy tokeny zostaly dopisane; false gdy BellMarket niedostepny,
     *         jeszcze nie jest gotowy albo wystapil blad.
     */
    public boolean giveVipTokens(UUID playerUuid, long amount, String reason) {
        if (!available || playerUuid == null) return false;
        try {
            // The ready check runs on every call. A result that is false or not a Boolean returns
            // false and grants nothing.
            Object ready = isReadyMethod.invoke(null);
            if (!(ready instanceof Boolean b) || !b) return false;
            Object apiInstance = getMethod.invoke(null);
            // An exception thrown inside the API call arrives as InvocationTargetException. It is
            // logged, and the method returns false.
            giveVipTokensMethod.invoke(apiInstance, playerUuid, amount, reason);
            return true;
        } catch (ReflectiveOperationException ex) {
            log.warning("[VIP] Blad przy dodawaniu tokenow VIP w BellMarket: " + ex.getMessage());
            return false;
        }
    }
}
