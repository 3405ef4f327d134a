/*
 * Tests AccountRepository on the store of one host that is started once for the whole class, so
 * all tests share one database and each uses its own nicks. The add helper inserts a LEGACY
 * account and reads it back by nick, which gives callers the id that the store assigned. The tests
 * cover case-insensitive nick lookup, trusted-IP rules, the Discord blacklist and VIP expiry.
 */
package pl.evtara.bellgate.store;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.model.TrustedIpEntry;
import standin.Host;

class AccountRepositoryTest {

    @TempDir static File dir;
    static Host host;
    static AccountRepository repo;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(dir);
        repo = ((BellGate) Bukkit.getPluginManager().getPlugin("BellGate")).getAccountRepository();
    }

    @AfterAll
    static void stop() { host.stop(); }

    private static BellAccount add(String nick) {
        BellAccount a = new BellAccount();
        a.setMcNick(nick);
        a.setStatus(AccountStatus.LEGACY);
        repo.insert(a);
        return repo.findByNick(nick).orElseThrow();
    }

    @Test
    void nickIsFoundInAnyCaseAndTakenInAnyCase() {
        add("CaseNick");
        assertTrue(repo.exists("casenick"));
        assertEquals("CaseNick", repo.findByNick("CASENICK").orElseThrow().getMcNick());
        // A nick that differs only in case counts as taken, so the insert throws.
        assertThrows(RuntimeException.class, () -> add("casenick"));
        assertTrue(repo.delete("caseNICK"));
        assertFalse(repo.exists("CaseNick"));
    }

    @Test
    void trustedIpsSkipBlankAndDuplicates() {
        int id = add("Trusty").getId();
        // A null or blank IP adds nothing and a repeated IP is stored once, so two entries remain;
        // they are sorted because the store's order is not checked.
        repo.addTrustedIp(id, null);
        repo.addTrustedIp(id, " ");
        repo.addTrustedIp(id, "1.2.3.4");
        repo.addTrustedIp(id, "1.2.3.4");
        repo.addTrustedIp(id, "5.6.7.8");
        List<String> ips = repo.findTrustedIps(id).stream().map(TrustedIpEntry::ip).sorted().toList();
        assertEquals(List.of("1.2.3.4", "5.6.7.8"), ips);
        assertTrue(repo.isTrustedIp(id, "1.2.3.4"));
        assertFalse(repo.isTrustedIp(id, "9.9.9.9"));
        assertTrue(repo.removeTrustedIp(id, "1.2.3.4"));
        assertEquals(1, repo.clearTrustedIps(id));
        assertFalse(repo.isTrustedIp(id, "5.6.7.8"));
    }

    @Test
    void discordBlacklistByIdUntilRemovedByNick() {
        repo.addBlacklist("Banned", "4242", "test");
        // The second entry uses the same nick in another case, and 999 is not blacklisted
        // afterwards, so the first entry with 4242 stands.
        repo.addBlacklist("BANNED", "999", "again");
        assertTrue(repo.isBlacklistedDiscord("4242"));
        assertFalse(repo.isBlacklistedDiscord("999"));
        assertTrue(repo.removeBlacklist("banned"));
        assertFalse(repo.isBlacklistedDiscord("4242"));
        // Removal matches the nick in any case and reports false once nothing is left.
        assertFalse(repo.removeBlacklist("banned"));
    }

    @Test
    void onlySetAndPastVipIsExpired() {
        // Three accounts cover an expiry in the past, one in the future and none set, and only the
        // past one is returned; clearVipUntil takes it out of the result.
        long now = System.currentTimeMillis();
        repo.setVip(add("VipPast").getId(), now - 1000, 1);
        repo.setVip(add("VipAhead").getId(), now + 60_000, 1);
        add("VipNever");
        List<String> expired = repo.findExpiredVips(now).stream().map(BellAccount::getMcNick).toList();
        assertEquals(List.of("VipPast"), expired);
        repo.clearVipUntil(repo.findByNick("VipPast").orElseThrow().getId());
        assertTrue(repo.findExpiredVips(now).isEmpty());
    }
}
