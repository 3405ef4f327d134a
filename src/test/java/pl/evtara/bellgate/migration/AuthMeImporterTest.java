package pl.evtara.bellgate.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class AuthMeImporterTest {

    @TempDir
    File dir;

    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private static String sha(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static void sql(File db, String... statements) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = con.createStatement()) {
            for (String s : statements) st.executeUpdate(s);
        }
    }

    @Test
    void importedAuthMePasswordLogsIn() throws Exception {
        File db = new File(dir, "authme.db");
        String hash = "$SHA$0a1b2c3d$" + sha(sha("tajne123") + "0a1b2c3d");
        sql(db, "CREATE TABLE authme (username TEXT, realname TEXT, password TEXT, ip TEXT, regip TEXT,"
                        + " regdate BIGINT, lastlogin BIGINT)",
                "INSERT INTO authme VALUES ('alice', 'Alice', '" + hash + "', '10.0.0.5', NULL, 1700000000000, NULL)",
                "INSERT INTO authme VALUES ('steve', 'Steve', 'x', '10.0.0.9', '10.0.0.9', 1, 1)");
        host = Host.start(dir, "migration.authme.sqliteFile=" + db);
        host.run("hub invoke account.add nick=Steve");
        assertEquals(List.of("[BellGate] INFO [AuthMe] Import: odczytano 2, dodano 1, pominieto 1.",
                "[hub] ok: Import: odczytano 2, dodano 1, duplikaty 1."), host.run("hub invoke import.authme"));
        String view = host.run("hub view account player=alice").get(0);
        assertEquals(true, view.contains("\"nick\":\"Alice\",\"status\":\"LEGACY\""), view);
        assertEquals(true, view.contains("\"regIp\":\"10.0.0.5\",\"registeredAt\":1700000000000,\"lastLogin\":0"), view);
        host.run("join Alice 10.0.0.5");
        assertEquals(List.of("[msg Alice] [BellGate] Logged in. Have fun!"), host.run("cmd Alice login tajne123"));
    }

    @Test
    void missingFileOrTableIsAnError() throws Exception {
        File db = new File(dir, "none.db");
        host = Host.start(dir, "migration.authme.sqliteFile=" + db);
        assertEquals(List.of("[hub] error: Brak pliku AuthMe: " + db), host.run("hub invoke import.authme"));
        sql(db, "CREATE TABLE other (x INT)");
        assertEquals(List.of("[hub] error: Błąd odczytu AuthMe: [SQLITE_ERROR] SQL error or missing database"
                + " (no such table: authme)"), host.run("hub invoke import.authme"));
    }
}
