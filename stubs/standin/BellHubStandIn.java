// Stand-in for the BellHub panel plug-in (the maker's, not served here): finds the BellModule
// service and runs the host's `hub ...` actions against it as an admin panel user.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import pl.evtara.hub.api.ActionDef;
import pl.evtara.hub.api.ActionField;
import pl.evtara.hub.api.ActionResult;
import pl.evtara.hub.api.Actor;
import pl.evtara.hub.api.BellModule;
import pl.evtara.hub.api.HubAction;
import pl.evtara.hub.api.Stat;

public class BellHubStandIn extends JavaPlugin {

    private static final String USAGE =
            "[hub] usage: hub dashboard | hub actions | hub view <id> [key=value ...] | hub invoke <action> [key=value ...]";

    /** The panel's administrator: every permission. */
    private static final Actor ADMIN = new Actor() {
        @Override
        public boolean admin() {
            return true;
        }

        @Override
        public boolean has(String permission) {
            return true;
        }
    };

    /** Runs one `hub` action (args is the text after "hub ") on the caller's thread. */
    public static List<String> handle(String args) {
        List<String> words = Host.words(args);
        if (words.isEmpty()) return List.of(USAGE);
        RegisteredServiceProvider<BellModule> reg = Bukkit.getServicesManager().getRegistration(BellModule.class);
        if (reg == null) return List.of("[hub] no module registered");
        BellModule module = reg.getProvider();
        List<String> out = new ArrayList<>();
        switch (words.get(0)) {
            case "dashboard" -> {
                if (words.size() != 1) return List.of(USAGE);
                out.add("[hub] " + module.displayName() + " (" + module.id() + ", icon " + module.icon()
                        + ", permission " + module.permission() + ")");
                for (Stat s : module.dashboard()) {
                    out.add("[hub] " + s.label() + ": " + s.value() + " (" + s.color() + ")");
                }
            }
            case "actions" -> {
                if (words.size() != 1) return List.of(USAGE);
                for (ActionDef a : module.actions()) {
                    List<String> fields = new ArrayList<>();
                    for (ActionField f : a.fields()) {
                        fields.add(f.name() + ":" + f.type()
                                + (f.options().isEmpty() ? "" : "(" + String.join("|", f.options()) + ")")
                                + " \"" + f.label() + "\"");
                    }
                    out.add("[hub] " + a.id() + (a.destructive() ? " (destructive)" : "")
                            + " [" + a.group() + "] \"" + a.label() + "\""
                            + (fields.isEmpty() ? "" : " " + String.join(", ", fields)));
                }
            }
            case "view", "invoke" -> {
                if (words.size() < 2) return List.of(USAGE);
                Map<String, String> params = new LinkedHashMap<>();
                for (String w : words.subList(2, words.size())) {
                    int eq = w.indexOf('=');
                    if (eq <= 0) return List.of(USAGE);
                    params.put(w.substring(0, eq), w.substring(eq + 1));
                }
                if (words.get(0).equals("view")) {
                    out.add("[hub] " + module.view(words.get(1), params));
                } else {
                    ActionResult r = module.invoke(new HubAction(words.get(1), params), ADMIN);
                    out.add("[hub] " + (r.success() ? "ok: " : "error: ") + r.message());
                }
            }
            default -> out.add(USAGE);
        }
        return out;
    }
}
