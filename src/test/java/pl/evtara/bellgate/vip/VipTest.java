/*
 * Exercises VIP grants through console commands, hub actions, the scheduler's periodic check, the
 * HTTP webhook, LuckPerms group sync and the VipEcosystemHooks callbacks. Each test starts its own
 * host with optional settings through start, which also adds the account Steve. secondsLeft reads
 * the remaining seconds from each line of the lp action, and assertAbout allows 2 seconds of drift
 * between the grant and the check. The market action reports the VIP token count.
 */
package pl.evtara.bellgate.vip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.util.UuidUtil;
import standin.Host;

class VipTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    File dir;

    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private void start(String... settings) throws Exception {
        host = Host.start(dir, settings);
        host.run("console bellgate add Steve");
    }

    /** Seconds left on each `lp` node line. */
    private List<Long> secondsLeft(String nick) throws Exception {
        return host.run("lp " + nick).stream()
                .map(l -> Long.parseLong(l.substring(l.lastIndexOf(' ') + 1, l.length() - 1))).toList();
    }

    private static void assertAbout(long expected, List<Long> actual) {
        assertTrue(actual.stream().allMatch(s -> Math.abs(s - expected) <= 2), actual.toString());
    }

    @Test
    void grantExtendsFromCurrentExpiryAndRevokeClearsLuckPerms() throws Exception {
        start();
        // Three days from the console plus two from the hub leave about 5 × 86,400 = 432,000
        // seconds, so the hub grant extends the current expiry rather than the present time.
        host.run("console bellgate vip Steve 3");
        assertTrue(host.run("hub invoke account.grantVip player=Steve days=2")
                .contains("[hub] ok: VIP 2 dni dla Steve (tokeny: 2)."));
        List<Long> left = secondsLeft("Steve");
        assertEquals(7, left.size()); // the group and the six default ecosystem permissions
        assertAbout(5 * 86_400, left);
        assertEquals(List.of("[market Steve] vip tokens 2"), host.run("market Steve"));

        host.run("console bellgate unvip Steve");
        assertEquals(List.of("[lp Steve] no nodes"), host.run("lp Steve"));
        // Revoking clears the nodes but leaves the 2 tokens from the hub grant.
        assertEquals(List.of("[market Steve] vip tokens 2"), host.run("market Steve"));
    }

    @Test
    void periodicCheckClearsAnExpiredVip() throws Exception {
        // A one-minute interval is 1,200 ticks at 20 ticks per second.
        start("vip.checkIntervalMinutes=1");
        host.run("console bellgate vip Steve 3");
        AccountRepository repo = ((BellGate) Bukkit.getPluginManager().getPlugin("BellGate")).getAccountRepository();
        // Moves the expiry one second into the past directly in the repository, so only the
        // periodic check can clear it.
        repo.setVip(repo.findByNick("Steve").orElseThrow().getId(), System.currentTimeMillis() - 1000, 1);
        // After 1,180 ticks the check has not yet run and all 7 nodes remain; the next 20 ticks
        // reach 1,200, and the check removes the nodes and sets vipUntil to 0.
        for (int tick = 0; tick < 59 * 20; tick++) Bukkit.getScheduler().tick();
        assertEquals(7, host.run("lp Steve").size());
        for (int tick = 0; tick < 20; tick++) Bukkit.getScheduler().tick();
        assertEquals(List.of("[lp Steve] no nodes"), host.run("lp Steve"));
        assertEquals(0, repo.findByNick("Steve").orElseThrow().getVipUntil());
    }

    private static int post(URI uri, String secret, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(uri).header("X-BellGate-Secret", secret)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HTTP.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void tipplyWebhookGrantsOnlyForAPostWithSecretAndNick() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port for the webhook to listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        URI uri = URI.create("http://127.0.0.1:" + port + "/bellgate/vip");
        start("tipply.webhook.enabled=true", "tipply.webhook.secret=s3cret", "tipply.webhook.port=" + port);
        // 400 days are requested, but the nodes end up with about 365 days.
        assertEquals(200, post(uri, "s3cret", "{\"nick\":\"Steve\",\"days\":400}"));
        assertEquals(405, HTTP.send(HttpRequest.newBuilder(uri).GET().build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
        // The secret is compared case-sensitively (401), a body without a nick gets 400, and
        // neither call adds time.
        assertEquals(401, post(uri, "S3CRET", "{\"nick\":\"Steve\"}"));
        assertEquals(400, post(uri, "s3cret", "{\"days\":3}"));
        host.run("wait 0.5");
        assertAbout(365 * 86_400, secondsLeft("Steve"));

        host.stop();
        // The restarted host does not enable the webhook, so nothing listens on the port and the
        // POST fails to connect.
        host = Host.start(dir, "tipply.webhook.secret=zmien_mnie");
        assertThrows(ConnectException.class, () -> post(uri, "zmien_mnie", "{\"nick\":\"Steve\"}"));
    }

    @Test
    void vipSyncGrantsGroupMembersWithAnAccountWithoutAToken() throws Exception {
        start();
        for (String nick : List.of("Steve", "Ghost")) {
            // Both nicks get the vip group in LuckPerms, but only Steve has an account, so the
            // sync counts 1 account and grants 2 days without adding a token.
            LuckPermsProvider.get().getUserManager().modifyUser(UuidUtil.offlineUuid(nick),
                    u -> u.data().add(InheritanceNode.builder("vip").build())).join();
        }
        assertTrue(host.run("hub invoke vip.sync days=2")
                .contains("[hub] ok: Zsynchronizowano VIP z LP: 1 kont (2 dni)."));
        assertAbout(2 * 86_400, secondsLeft("Steve"));
        assertEquals(List.of("[market Steve] vip tokens 0"), host.run("market Steve"));
    }

    @Test
    void ecosystemHooksAreToldOfGrantAndRevoke() throws Exception {
        start();
        List<String> seen = new CopyOnWriteArrayList<>();
        // Each grant calls the granted, change and legacy hooks in that order, and each revoke
        // calls the revoked, change and legacy hooks in that order.
        VipEcosystemHooks.register(id -> seen.add("legacy " + id));
        VipEcosystemHooks.registerOnce("viptest", id -> seen.add("changed " + id));
        VipEcosystemHooks.registerGrantedOnce("viptest", id -> seen.add("granted " + id));
        VipEcosystemHooks.registerRevokedOnce("viptest", id -> seen.add("revoked " + id));
        // While belllp is registered, the belllandspro change hook is left out.
        VipEcosystemHooks.registerOnce("belllp", id -> { });
        VipEcosystemHooks.registerOnce("belllandspro", id -> seen.add("belllandspro"));
        try {
            host.run("console bellgate vip Steve");
            host.run("console bellgate unvip Steve");
        } finally {
            // The hooks are static and outlive the host, so they are unregistered even if a
            // command throws.
            List.of("viptest", "belllp", "belllandspro").forEach(VipEcosystemHooks::unregister);
        }
        UUID id = UuidUtil.offlineUuid("Steve");
        assertEquals(List.of("granted " + id, "changed " + id, "legacy " + id,
                "revoked " + id, "changed " + id, "legacy " + id), seen);
    }
}
