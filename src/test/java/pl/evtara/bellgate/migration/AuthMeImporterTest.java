/*
 * Tests the AuthMe import, which runs through the hub action import.authme against a SQLite file
 * that the test writes with JDBC. The host points migration.authme.sqliteFile at that file. The
 * import is first run with the file missing, then with the authme table missing, then with a
 * two-row authme table in which one row clashes with an existing account. The imported account
 * must keep its AuthMe hash and log in with the original password, after which its hash starts
 * with $PBKDF2$.
 */
package pl.evtara.bellgate.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.util.UuidUtil;
import standin.Host;

class AuthMeImporterTest {

    @TempDir
    File dir;

    /**
     * Returns the SHA-256 of the UTF-8 bytes as lower-case hex, the form the hash below is built
     * from.
     */
    private static String sha(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Opens a new connection for each call and runs each statement with executeUpdate; the first
     * call also creates the database file.
     */
    private static void sql(File db, String... lines) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = con.createStatement()) {
            for (String s : lines) st.executeUpdate(s);
        }
    }

    @Test
    void importedAccountLogsInWithItsAuthMePassword() throws Exception {
        File db = new File(dir, "authme.db");
        Host host = Host.start(dir, "migration.authme.sqliteFile=" + db);
        try {
            assertEquals(List.of("[hub] error: Brak pliku AuthMe: " + db), host.run("hub invoke import.authme"));
            sql(db, "CREATE TABLE other (x)");
            assertEquals(List.of("[hub] error: Błąd odczytu AuthMe: [SQLITE_ERROR] SQL error or missing database"
                    + " (no such table: authme)"), host.run("hub invoke import.authme"));

            // Builds a $SHA$salt$hash value where hash is sha(sha(password) + salt), here with the
            // salt 0a1b2c3d.
            String hash = "$SHA$0a1b2c3d$" + sha(sha("tajne123") + "0a1b2c3d");
            sql(db, "CREATE TABLE authme (username, realname, password, ip, regip, regdate, lastlogin)",
                    "INSERT INTO authme VALUES ('alice', 'Alice', '" + hash + "', '10.0.0.5', NULL, 1700000000000, NULL)",
                    "INSERT INTO authme VALUES ('steve', 'Steve', 'x', '', '', 1, 1)");
            // Steve exists before the import, so the steve row counts as a duplicate: 2 read, 1
            // added, 1 skipped.
            host.run("hub invoke account.add nick=Steve");
            assertEquals(List.of("[BellGate] INFO [AuthMe] Import: odczytano 2, dodano 1, pominieto 1.",
                    "[hub] ok: Import: odczytano 2, dodano 1, duplikaty 1."), host.run("hub invoke import.authme"));
            AccountRepository repo = ((BellGate) Bukkit.getPluginManager().getPlugin("BellGate")).getAccountRepository();
            BellAccount a = repo.findByNick("alice").orElseThrow();
            // The nick and offline UUID come from realname, the ip column becomes the registration
            // IP because regip is NULL, and regdate is kept as epoch milliseconds.
            assertEquals(List.of("Alice", AccountStatus.LEGACY, UuidUtil.offlineUuid("Alice"), hash, "10.0.0.5", 1700000000000L),
                    List.of(a.getMcNick(), a.getStatus(), a.getOfflineUuid(), a.getPassHash(), a.getRegIp(), a.getRegisteredAt()));

            host.run("join Alice 10.0.0.5");
            assertEquals(List.of("[msg Alice] [BellGate] Logged in. Have fun!"), host.run("cmd Alice login tajne123"));
            // A successful login with the old password replaces the imported hash with a PBKDF2
            // one.
            assertTrue(repo.findByNick("alice").orElseThrow().getPassHash().startsWith("$PBKDF2$"));
        } finally {
            host.stop();
        }
    }
}
