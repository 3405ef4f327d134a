// Stand-in for the BellMarket shop plug-in (the maker's, not served here): makes the
// pl.bellmarket.api.BellMarketAPI instance ready while enabled. Host action `market <nick>` reads it.
package standin;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import pl.bellmarket.api.BellMarketAPI;
import pl.evtara.bellgate.util.UuidUtil;

public class BellMarketStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        BellMarketAPI.set(new BellMarketAPI());
    }

    @Override
    public void onDisable() {
        BellMarketAPI.set(null);
    }

    /** Lines for `market <nick>`: the VIP token balance of the nick's offline UUID. */
    public static List<String> describe(String nick) {
        BellMarketAPI api = BellMarketAPI.get();
        if (api == null) return List.of("[market " + nick + "] not ready");
        return List.of("[market " + nick + "] vip tokens " + api.getVipTokens(UuidUtil.offlineUuid(nick)));
    }
}
