package pl.evtara.bellgate.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import pl.evtara.bellgate.db.Database;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.model.TrustedIpEntry;

/** Repo kont graczy + zaufane IP + blacklista Discord + VIP. */
public class AccountRepository {

    /**
     * Every method opens its own connection from db and closes it before returning. Each
     * SQLException is rethrown unchecked, with the method name as the message. Nicks are looked
     * up through nick_lower, so lookups ignore letter case.
     */
    private final Database db;

    public AccountRepository(Database db) { this.db = db; }

    // -------- Konta --------

    public int countAll() {
        try (Connection con = db.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM bell_accounts");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException ex) {
            throw new RuntimeException("countAll", ex);
        }
    }

    /** At most limit accounts, in nick order. */
    public List<BellAccount> findAll(int limit) {
        return query("findAll", "SELECT * FROM bell_accounts ORDER BY nick_lower LIMIT ?", limit);
    }

    public Optional<BellAccount> findByNick(String nick) {
        return findOne("findByNick", "SELECT * FROM bell_accounts WHERE nick_lower = ?", lower(nick));
    }

    public Optional<BellAccount> findByDiscord(String discordId) {
        return findOne("findByDiscord", "SELECT * FROM bell_accounts WHERE discord_id = ? LIMIT 1", discordId);
    }

    public Optional<BellAccount> findByOfflineUuid(UUID uuid) {
        return findOne("findByOfflineUuid", "SELECT * FROM bell_accounts WHERE offline_uuid = ? LIMIT 1",
                uuid.toString());
    }

    public boolean exists(String nick) {
        return found("exists", "SELECT 1 FROM bell_accounts WHERE nick_lower = ? LIMIT 1", lower(nick));
    }

    /**
     * nick_lower comes from mcNick. A nick that exists in any letter case breaks the UNIQUE key
     * and throws, so callers check exists first.
     */
    public void insert(BellAccount a) {
        String sql = "INSERT INTO bell_accounts (discord_id, discord_name, mc_nick, nick_lower, offline_uuid,"
                + " premium_uuid, pass_hash, status, reg_ip, registered_at, last_login, vip_until, vip_tokens)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        update("insert", sql, a.getDiscordId(), a.getDiscordName(), a.getMcNick(), lower(a.getMcNick()),
                a.getOfflineUuid() == null ? null : a.getOfflineUuid().toString(),
                a.getPremiumUuid() == null ? null : a.getPremiumUuid().toString(),
                a.getPassHash(), a.getStatus().name(), a.getRegIp(), a.getRegisteredAt(), a.getLastLogin(),
                a.getVipUntil(), a.getVipTokens());
    }

    /** True only when an account was deleted. */
    public boolean delete(String nick) {
        return update("delete", "DELETE FROM bell_accounts WHERE nick_lower = ?", lower(nick)) > 0;
    }

    public void updatePassword(int id, String passHash) {
        update("updatePassword", "UPDATE bell_accounts SET pass_hash = ? WHERE id = ?", passHash, id);
    }

    /** The IP has no column of its own: it fills reg_ip only while that is empty. */
    public void updateLastLogin(int id, long time, String ip) {
        update("updateLastLogin",
                "UPDATE bell_accounts SET last_login = ?, reg_ip = COALESCE(NULLIF(reg_ip, ''), ?) WHERE id = ?",
                time, ip, id);
    }

    /** Przypina Discord do konta; konto staje sie ACTIVE. */
    public void linkDiscord(int id, String discordId, String discordName) {
        update("linkDiscord",
                "UPDATE bell_accounts SET discord_id = ?, discord_name = ?, status = ? WHERE id = ?",
                discordId, discordName, AccountStatus.ACTIVE.name(), id);
    }

    // -------- Zaufane IP --------

    public void addTrustedIp(int accountId, String ip) {
        // A null or blank IP is never stored. An IP already trusted keeps its first added_at.
        if (ip == null || ip.isBlank()) return;
        update("addTrustedIp",
                db.insertIgnore() + " INTO bell_trusted_ips (account_id, ip, added_at) VALUES (?,?,?)",
                accountId, ip, System.currentTimeMillis());
    }

    public boolean isTrustedIp(int accountId, String ip) {
        if (ip == null || ip.isBlank()) return false;
        return found("isTrustedIp", "SELECT 1 FROM bell_trusted_ips WHERE account_id = ? AND ip = ? LIMIT 1",
                accountId, ip);
    }

    /** Newest first. */
    public List<TrustedIpEntry> findTrustedIps(int accountId) {
        String sql = "SELECT ip, added_at FROM bell_trusted_ips WHERE account_id = ? ORDER BY added_at DESC";
        List<TrustedIpEntry> out = new ArrayList<>();
        try (Connection con = db.getConnection(); PreparedStatement ps = prepare(con, sql, accountId);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(new TrustedIpEntry(rs.getString("ip"), rs.getLong("added_at")));
        } catch (SQLException ex) {
            throw new RuntimeException("findTrustedIps", ex);
        }
        return out;
    }

    public boolean removeTrustedIp(int accountId, String ip) {
        return update("removeTrustedIp", "DELETE FROM bell_trusted_ips WHERE account_id = ? AND ip = ?",
                accountId, ip) > 0;
    }

    /** Returns how many IPs were removed. */
    public int clearTrustedIps(int accountId) {
        return update("clearTrustedIps", "DELETE FROM bell_trusted_ips WHERE account_id = ?", accountId);
    }

    // -------- Blacklista Discord --------

    public boolean isBlacklistedDiscord(String discordId) {
        // Konto bez Discorda nie moze byc na liscie po Discord ID.
        if (discordId == null || discordId.isBlank()) return false;
        return found("isBlacklistedDiscord", "SELECT 1 FROM bell_blacklist WHERE discord_id = ? LIMIT 1", discordId);
    }

    /** A nick already on the list keeps its first entry. */
    public void addBlacklist(String nick, String discordId, String reason) {
        update("addBlacklist",
                db.insertIgnore() + " INTO bell_blacklist (nick_lower, discord_id, reason, created_at)"
                        + " VALUES (?,?,?,?)",
                lower(nick), discordId, reason, System.currentTimeMillis());
    }

    public boolean removeBlacklist(String nick) {
        return update("removeBlacklist", "DELETE FROM bell_blacklist WHERE nick_lower = ?", lower(nick)) > 0;
    }

    // -------- VIP --------

    public void setVip(int id, long until, int tokens) {
        update("setVip", "UPDATE bell_accounts SET vip_until = ?, vip_tokens = ? WHERE id = ?", until, tokens, id);
    }

    public void addVipHistory(int accountId, String source, int days) {
        update("addVipHistory",
                "INSERT INTO bell_vip_history (account_id, source, days_added, created_at) VALUES (?,?,?,?)",
                accountId, source, days, System.currentTimeMillis());
    }

    /** Accounts whose vip_until is set (non-zero) and not after now. */
    public List<BellAccount> findExpiredVips(long now) {
        return query("findExpiredVips", "SELECT * FROM bell_accounts WHERE vip_until > 0 AND vip_until <= ?", now);
    }

    public void clearVipUntil(int id) {
        update("clearVipUntil", "UPDATE bell_accounts SET vip_until = 0 WHERE id = ?", id);
    }

    // -------- pomocnicze --------

    private Optional<BellAccount> findOne(String method, String sql, String value) {
        return query(method, sql, value).stream().findFirst();
    }

    /** The accounts the query returns, values bound in order. */
    private List<BellAccount> query(String method, String sql, Object... values) {
        List<BellAccount> out = new ArrayList<>();
        try (Connection con = db.getConnection(); PreparedStatement ps = prepare(con, sql, values);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(map(rs));
        } catch (SQLException ex) {
            throw new RuntimeException(method, ex);
        }
        return out;
    }

    /** Whether the query returns any row. */
    private boolean found(String method, String sql, Object... values) {
        try (Connection con = db.getConnection(); PreparedStatement ps = prepare(con, sql, values);
             ResultSet rs = ps.executeQuery()) {
            return rs.next();
        } catch (SQLException ex) {
            throw new RuntimeException(method, ex);
        }
    }

    /** Runs one statement with the values bound in order; returns the changed row count. */
    private int update(String method, String sql, Object... values) {
        try (Connection con = db.getConnection(); PreparedStatement ps = prepare(con, sql, values)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(method, ex);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... values) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        return ps;
    }

    private static String lower(String nick) {
        return nick.toLowerCase(Locale.ROOT);
    }

    private BellAccount map(ResultSet rs) throws SQLException {
        BellAccount a = new BellAccount();
        a.setId(rs.getInt("id"));
        a.setMcNick(rs.getString("mc_nick"));
        a.setNickLower(rs.getString("nick_lower"));
        a.setDiscordId(rs.getString("discord_id"));
        a.setDiscordName(rs.getString("discord_name"));
        a.setOfflineUuid(uuid(rs.getString("offline_uuid")));
        a.setPremiumUuid(uuid(rs.getString("premium_uuid")));
        a.setPassHash(rs.getString("pass_hash"));
        a.setStatus(AccountStatus.valueOf(rs.getString("status")));
        a.setRegIp(rs.getString("reg_ip"));
        a.setRegisteredAt(rs.getLong("registered_at"));
        a.setLastLogin(rs.getLong("last_login"));
        a.setVipUntil(rs.getLong("vip_until"));
        a.setVipTokens(rs.getInt("vip_tokens"));
        return a;
    }

    private static UUID uuid(String s) {
        return s == null ? null : UUID.fromString(s);
    }
}
