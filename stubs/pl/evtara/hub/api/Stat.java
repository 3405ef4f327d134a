// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

/** A dashboard tile. */
public record Stat(String label, String value, String color) {
}
