// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

/** The panel user running an action. */
public interface Actor {

    boolean admin();

    boolean has(String permission);
}
