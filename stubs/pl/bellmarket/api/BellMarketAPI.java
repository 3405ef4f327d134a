// Stand-in for the BellMarket shop plug-in's API (the maker's, not served here), written from
// BellGate's BellMarketHook calls: the API instance and its VIP token balances, kept in memory.
package pl.bellmarket.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BellMarketAPI {

    private static volatile BellMarketAPI instance;

    private final Map<UUID, Long> vipTokens = new ConcurrentHashMap<>();

    public static BellMarketAPI get() {
        return instance;
    }

    public static boolean isReady() {
        return instance != null;
    }

    /** Set by the BellMarket plug-in on enable (a fresh API) and on disable (null). */
    public static void set(BellMarketAPI api) {
        instance = api;
    }

    public void giveVipTokens(UUID player, long amount, String reason) {
        vipTokens.merge(player, amount, Long::sum);
    }

    public long getVipTokens(UUID player) {
        return vipTokens.getOrDefault(player, 0L);
    }
}
