package pl.evtara.bellgate.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import net.kyori.adventure.text.Component;

import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.util.Msg;

/** Teksty jezykowe z plugins/BellGate/lang/<jezyk>.properties (UTF-8, klucze plaskie). */
public class LangManager {

    private final BellGate plugin;
    // Swapped whole by reload; read from async tasks too.
    private volatile Properties english;
    private volatile Properties current;

    public LangManager(BellGate plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Czyta na nowo config `language` i pliki jezykowe. */
    public void reload() {
        // Shipped files are copied only when missing, so an admin's edits are kept.
        for (String code : new String[] {"en", "pl"}) {
            if (!file(code).exists()) plugin.saveResource("lang/" + code + ".properties", false);
        }
        english = load("en");
        String code = plugin.getConfig().getString("language", "en");
        // A code with no file (neither shipped nor written by the admin) reads as empty, so every
        // key falls back to English.
        current = "en".equals(code) ? english : load(code);
    }

    /**
     * The text of the current language, then English, then the key itself, with each {name}
     * replaced by the value that follows it.
     */
    public String get(String key, Object... namesAndValues) {
        String text = current.getProperty(key, english.getProperty(key, key));
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            text = text.replace("{" + namesAndValues[i] + "}", String.valueOf(namesAndValues[i + 1]));
        }
        return text;
    }

    public Component colorize(String text) {
        return Msg.of(text);
    }

    /**
     * Opis zdarzenia z logu logowan (GUI i BellHub). The key is gui.logEvent.<event>, and the raw
     * event is also passed as the "event" placeholder.
     */
    public String logEventLabel(String event) {
        return get("gui.logEvent." + event, "event", event);
    }

    private File file(String code) {
        return new File(plugin.getDataFolder(), "lang/" + code + ".properties");
    }

    private Properties load(String code) {
        Properties props = new Properties();
        if (!file(code).exists()) return props;
        try (Reader in = Files.newBufferedReader(file(code).toPath(), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException ex) {
            plugin.getLogger().warning("Nie udalo sie wczytac lang/" + code + ".properties: " + ex.getMessage());
        }
        return props;
    }
}
