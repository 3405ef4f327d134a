/*
 * Grants, extends and removes timed VIP status for accounts found by nick, storing an expiry
 * timestamp and token count in the repository. Each change is mirrored into LuckPerms and the
 * ecosystem hooks, Discord roles and BellMarket tokens when those integrations are present. Grant
 * and revoke look the account up first and return NOT_FOUND with no side effects when it is
 * missing. syncFromLuckPerms sends each LuckPerms group member that has an account through grant
 * without tokens, and runExpiryCheck shares the clearVip teardown with manual revoke.
 */
package pl.evtara.bellgate.vip;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.discord.DiscordManager;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;

/**
 * Rdzen logiki VIP: nadawanie ({@link #grant}), odbieranie ({@link #revoke})
 * oraz zdejmowanie wygaslych rang ({@link #runExpiryCheck}).
 */
public class VipService {

    /**
     * Milliseconds in one day (24 * 60 * 60 * 1000), used to turn granted days into an expiry
     * offset.
     */
    private static final long DAY_MS = 86_400_000L;

    private final BellConfig cfg;
    private final AccountRepository repo;
    private final LuckPermsHook luckPerms;
    private final BellMarketHook bellMarket;
    private final Logger log;

    /** discord jest opcjonalny i ustawiany przez setter. */
    private volatile DiscordManager discord;

    public VipService(BellConfig cfg, AccountRepository repo, LuckPermsHook luckPerms,
                      BellMarketHook bellMarket, Logger log) {
        this.cfg = cfg;
        this.repo = repo;
        this.luckPerms = luckPerms;
        this.bellMarket = bellMarket;
        this.log = log;
    }

    /**
     * May be called at any time after construction; until it is set, grant and clearVip skip the
     * Discord role step.
     */
    public void setDiscord(DiscordManager discord) {
        this.discord = discord;
    }

    /** Wynik operacji VIP. */
    public record Result(Status status, String nick, long until, int tokens) { }

    public enum Status { SUCCESS, NOT_FOUND }

    /**
     * Nadaje VIP graczowi wraz z 1 tokenem VIP. Przedluza istniejacy VIP.
     */
    public Result grant(String nick, int days, String source) {
        return grant(nick, days, source, true);
    }

    public Result grant(String nick, int days, String source, boolean giveToken) {
        Optional<BellAccount> opt = repo.findByNick(nick);
        if (opt.isEmpty()) return new Result(Status.NOT_FOUND, null, 0, 0);
        BellAccount acc = opt.get();

        // Time stacks onto any remaining VIP. If VIP ends in 3 days and 30 are granted, the new
        // expiry is now + 33 days; an expired or zero vipUntil restarts from now.
        long base = Math.max(System.currentTimeMillis(), acc.getVipUntil());
        // The int days is multiplied by a long, so the product is computed in long arithmetic.
        long until = base + days * DAY_MS;
        int tokens = giveToken ? acc.getVipTokens() + 1 : acc.getVipTokens();
        // The token count stored here rises only when giveToken is set, matching the BellMarket
        // token handed out below.
        repo.setVip(acc.getId(), until, tokens);
        repo.addVipHistory(acc.getId(), source, days);

        // LuckPerms receives the same expiry as the database, and the hooks fire only when an
        // offline UUID exists.
        if (luckPerms != null && acc.getOfflineUuid() != null) {
            luckPerms.addVip(acc.getOfflineUuid(), cfg.vipGroup(), until, cfg.vipEcosystemPermissions());
            VipEcosystemHooks.notifyVipGranted(acc.getOfflineUuid());
            VipEcosystemHooks.notifyVipChanged(acc.getOfflineUuid());
        }
        if (acc.isDiscordLinked() && discord != null) {
            discord.addVipRole(acc.getDiscordId());
        }
        if (giveToken && bellMarket != null && acc.getOfflineUuid() != null) {
            bellMarket.giveVipTokens(acc.getOfflineUuid(), 1, "BellGate VIP (" + source + ")");
        }
        log.info("[VIP] Nadano VIP dla " + acc.getMcNick() + " (+" + days + " dni, zrodlo=" + source
                + ", token=" + giveToken + "), do=" + until);
        return new Result(Status.SUCCESS, acc.getMcNick(), until, tokens);
    }

    /**
     * Nadaje czasowy VIP kazdemu graczowi obecnie w grupie VIP w LuckPerms.
     * Nie daje tokenow.
     * Zwraca liczbe objetych graczy (-1 gdy LuckPerms niedostepny).
     */
    public int syncFromLuckPerms(int days) {
        // Returns -1 so callers can tell a missing LuckPerms from a group with zero matching
        // players.
        if (luckPerms == null) return -1;
        int n = 0;
        for (UUID id : luckPerms.getGroupMembers(cfg.vipGroup())) {
            Optional<BellAccount> acc = repo.findByOfflineUuid(id);
            // Group members with no account are skipped and not counted in the result.
            if (acc.isPresent()) {
                // grant looks the account up again by nick, and the days extend any existing VIP.
                grant(acc.get().getMcNick(), days, "vipsync", false);
                n++;
            }
        }
        log.info("[VIP] vipsync: nadano czasowy VIP " + n + " graczom (+" + days + " dni).");
        return n;
    }

    /** Recznie zdejmuje VIP. */
    public Result revoke(String nick) {
        Optional<BellAccount> opt = repo.findByNick(nick);
        if (opt.isEmpty()) return new Result(Status.NOT_FOUND, null, 0, 0);
        BellAccount acc = opt.get();
        clearVip(acc);
        log.info("[VIP] Odebrano VIP dla " + acc.getMcNick() + " (recznie).");
        // until is reported as 0 after removal; revoke does not touch the token count.
        return new Result(Status.SUCCESS, acc.getMcNick(), 0, acc.getVipTokens());
    }

    /** Zdejmuje wygasle rangi. Zwraca liczbe zdjetych. */
    public int runExpiryCheck() {
        // Accounts whose expiry is before the current time are cleared one by one, and the count
        // of those accounts is returned.
        List<BellAccount> expired = repo.findExpiredVips(System.currentTimeMillis());
        for (BellAccount acc : expired) {
            clearVip(acc);
            log.info("[VIP] VIP wygasl dla " + acc.getMcNick() + " - zdjeto range.");
        }
        return expired.size();
    }

    /**
     * External integrations are cleared first and the stored expiry last; the token count is never
     * reset here.
     */
    private void clearVip(BellAccount acc) {
        if (luckPerms != null && acc.getOfflineUuid() != null) {
            luckPerms.removeVip(acc.getOfflineUuid(), cfg.vipGroup(), cfg.vipEcosystemPermissions());
            VipEcosystemHooks.notifyVipRevoked(acc.getOfflineUuid());
            VipEcosystemHooks.notifyVipChanged(acc.getOfflineUuid());
        }
        if (acc.isDiscordLinked() && discord != null) {
            discord.removeVipRole(acc.getDiscordId());
        }
        repo.clearVipUntil(acc.getId());
    }
}
