// Stand-in for the FastLogin plug-in (can't be had): present under the name FastLogin, and fires
// its auto-login event when a premium player connects (host action `fastlogin <nick>`).
package standin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import com.github.games647.fastlogin.bukkit.event.BukkitFastLoginAutoLoginEvent;

public class FastLoginStandIn extends JavaPlugin {

    public static void fire(String nick) {
        Bukkit.getPluginManager().callEvent(
                new BukkitFastLoginAutoLoginEvent(new BukkitFastLoginAutoLoginEvent.Session(nick)));
    }
}
