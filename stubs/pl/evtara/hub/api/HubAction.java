// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

import java.util.Map;

/** An action request from the panel: its id and the submitted field values. */
public record HubAction(String name, Map<String, String> params) {

    /** The submitted value, or null when the field was not sent. */
    public String param(String key) {
        return params.get(key);
    }
}
