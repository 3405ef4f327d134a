// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

/** The map area BellHub asks markers for; BellGate reads none of it. */
public interface MapFilter {
}
