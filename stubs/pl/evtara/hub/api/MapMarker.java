// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

/** A marker on BellHub's map; BellGate places none, so no member is called. */
public interface MapMarker {
}
