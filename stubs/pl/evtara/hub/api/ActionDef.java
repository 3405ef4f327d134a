// Stand-in for the BellHub panel API (pl.evtara.hub.api), the maker's plug-in, not served here.
package pl.evtara.hub.api;

import java.util.List;

/** An action a module offers, with the form fields the panel asks for. */
public record ActionDef(String id, String label, String group, boolean destructive, List<ActionField> fields) {

    public static ActionDef of(String id, String label, String group, ActionField... fields) {
        return new ActionDef(id, label, group, false, List.of(fields));
    }

    /** An action the panel confirms before running. */
    public static ActionDef destructive(String id, String label, String group, ActionField... fields) {
        return new ActionDef(id, label, group, true, List.of(fields));
    }
}
