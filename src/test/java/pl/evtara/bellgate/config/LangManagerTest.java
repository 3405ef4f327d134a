/*
 * Checks that switching the language through the hub changes messages, that a key missing from the
 * pl file falls back to English, and that an edited file is picked up after a settings reload.
 */
package pl.evtara.bellgate.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class LangManagerTest {

    @TempDir
    File dir;

    @Test
    void hubSwitchFallbackToEnglishAndEditedText() throws Exception {
        Host host = Host.start(dir);
        try {
            assertEquals(List.of("[kick Steve] You are not on the whitelist of this server."), host.run("join Steve"));
            // An older pl file without loginPrompt.
            Path pl = dir.toPath().resolve("plugins/BellGate/lang/pl.properties");
            // (?m) makes ^ match at every line start, so only the loginPrompt line is removed.
            Files.writeString(pl, Files.readString(pl).replaceAll("(?m)^loginPrompt=.*\n", ""));
            host.run("hub invoke settings.language value=pl");
            assertEquals(List.of("[kick Steve] Nie ma cię na białej liście tego serwera."), host.run("join Steve"));
            String added = host.run("console bellgate add Ann").get(0);
            assertTrue(added.matches("\\[console] \\[BellGate] Dodano konto Ann\\. Hasło: \\w{10}"), added);
            // The missing key comes out in English even with pl selected.
            assertEquals(List.of("[msg Ann] [BellGate] Log in with /login <password>"), host.run("join Ann"));

            Files.writeString(pl, "loginPrompt=&eZaloguj: /login\n", java.nio.file.StandardOpenOption.APPEND);
            host.run("hub invoke settings.reload");
            host.run("quit Ann");
            // Rejoining sends the prompt again, now taken from the appended key.
            assertEquals(List.of("[msg Ann] [BellGate] Zaloguj: /login"), host.run("join Ann"));
        } finally {
            host.stop();
        }
    }
}
