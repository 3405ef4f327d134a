// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

import java.util.List;

/** One form field of an action; its value reaches the module as a string parameter. */
public record ActionField(String type, String name, String label, List<String> options) {

    public static ActionField text(String name, String label) {
        return new ActionField("text", name, label, List.of());
    }

    public static ActionField number(String name, String label) {
        return new ActionField("number", name, label, List.of());
    }

    public static ActionField bool(String name, String label) {
        return new ActionField("bool", name, label, List.of());
    }

    public static ActionField select(String name, String label, List<String> options) {
        return new ActionField("select", name, label, List.copyOf(options));
    }
}
