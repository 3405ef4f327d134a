// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

import java.util.List;
import java.util.Map;

/** A module BellHub shows in its panel, found as a Bukkit service. */
public interface BellModule {

    String id();

    String displayName();

    String icon();

    String permission();

    List<Stat> dashboard();

    List<MapMarker> markers(MapFilter filter);

    /** The view's data as the module returns it (JSON text). */
    String view(String viewId, Map<String, String> params);

    ActionResult invoke(HubAction action, Actor actor);

    List<ActionDef> actions();
}
