// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

/** What an action answers: success or error, with a message for the panel. */
public record ActionResult(boolean success, String message) {

    public static ActionResult ok(String message) {
        return new ActionResult(true, message);
    }

    public static ActionResult error(String message) {
        return new ActionResult(false, message);
    }
}
