/*
 * Runs the plug-in against a MariaDB server named by the BELLGATE_TEST_MARIADB variable and is
 * skipped when it is unset. It empties the plug-in's tables first, then goes through account
 * creation, a login that records the IP, an IP ban, VIP expiry queries and a ban. Results are read
 * through the hub and the account repository.
 */
package pl.evtara.bellgate.db;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.sql.DriverManager;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.bellgate.BellGate;
import standin.Host;

/** Runs when BELLGATE_TEST_MARIADB=host:port is set (.ci/run). */
class MariaDbStorageTest {

    @TempDir File dir;

    @Test
    void storagePathRunsOnMariaDb() throws Exception {
        String addr = System.getenv("BELLGATE_TEST_MARIADB");
        assumeTrue(addr != null && !addr.isBlank(), "BELLGATE_TEST_MARIADB not set");
        // Dropping the six tables lets each run start from an empty database, whatever an earlier
        // run left.
        try (var con = DriverManager.getConnection("jdbc:mysql://" + addr + "/bellgate_test", "bellgate", "bellgate")) {
            con.createStatement().executeUpdate("DROP TABLE IF EXISTS bell_accounts, bell_vip_history, bell_trusted_ips,"
                    + " bell_blacklist, bell_ip_blacklist, bell_login_log");
        }
        // The last colon splits the address, e.g. "db:3306" into host "db" and port "3306".
        int colon = addr.lastIndexOf(':');
        Host host = Host.start(dir, "database.type=mariadb", "database.host=" + addr.substring(0, colon),
                "database.port=" + addr.substring(colon + 1), "database.name=bellgate_test",
                "database.user=bellgate", "database.password=bellgate");
        try {
            var repo = ((BellGate) Bukkit.getPluginManager().getPlugin("BellGate")).getAccountRepository();
            String added = hub(host, "invoke account.add nick=Steve");
            String pass = added.substring(added.lastIndexOf(' ') + 1);

            host.run("join Steve 10.0.0.1");
            host.run("cmd Steve login " + pass);
            String view = hub(host, "view account player=Steve");
            assertTrue(view.contains("\"regIp\":\"10.0.0.1\""), view);
            // lastLogin, the last JSON field, must not be 0, so the login was stored.
            assertFalse(view.contains("\"lastLogin\":0}"), view);
            assertTrue(view.contains("\"trustedIps\":[{\"ip\":\"10.0.0.1\""), view);

            assertEquals("[hub] ok: Zablokowano IP: 10.0.0.9", hub(host, "invoke ipban.add ip=10.0.0.9"));
            assertTrue(host.run("join Steve 10.0.0.9").contains("[kick Steve] Your IP address is banned on this server."));

            assertTrue(hub(host, "invoke account.grantVip player=Steve days=1").startsWith("[hub] ok: "));
            // A one-day VIP is not expired now but is two days on, 2 * 86,400,000 ms later.
            long now = System.currentTimeMillis();
            assertTrue(repo.findExpiredVips(now).isEmpty());
            assertEquals(List.of("Steve"), repo.findExpiredVips(now + 2 * 86_400_000L).stream().map(a -> a.getMcNick()).toList());

            assertTrue(hub(host, "invoke account.ban player=Steve").startsWith("[hub] ok: "));
            // A ban leaves no account to find by nick.
            assertTrue(repo.findByNick("Steve").isEmpty());
        } finally {
            host.stop();
        }
    }

    /**
     * Takes the first line tagged "[hub] "; orElseThrow fails the test if the hub printed none.
     */
    private static String hub(Host host, String args) throws Exception {
        return host.run("hub " + args).stream().filter(l -> l.startsWith("[hub] ")).findFirst().orElseThrow();
    }
}
