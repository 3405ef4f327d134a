/*
 * Turns legacy ampersand-coded strings such as "&aHello" into Adventure components, treating null
 * as empty text.
 */
package pl.evtara.bellgate.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Drobne utils do kolorowania wiadomosci (legacy &amp;-format). */
public final class Msg {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private Msg() {}

    public static Component of(String text) {
        return LEGACY.deserialize(text == null ? "" : text);
    }

    public static Component prefixed(String prefix, String text) {
        // Prefix and text are joined before parsing, so a colour set in the prefix carries on into
        // the text unless the text sets its own.
        return LEGACY.deserialize((prefix == null ? "" : prefix) + (text == null ? "" : text));
    }
}
