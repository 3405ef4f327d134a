/*
 * Stores and reads the security tables through JDBC: a login log keyed by lowercased nick, an IP
 * blacklist, and a second blacklist table that is only read and counted here. Every method opens
 * its own connection from the Database with try-with-resources, runs one prepared statement and
 * closes everything before returning, so calls share no state besides the Database. Any
 * SQLException is rethrown unchecked, wrapped in a RuntimeException whose message names the
 * failing method. List readers return the newest rows first, capped by the caller's limit, and
 * turn each row into a model object through a private mapper.
 */
package pl.evtara.bellgate.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.evtara.bellgate.db.Database;
import pl.evtara.bellgate.model.BlacklistEntry;
import pl.evtara.bellgate.model.IpBanEntry;
import pl.evtara.bellgate.model.LoginLogEntry;

/** Repo logow logowania + blacklisty IP + Discord ID. */
public class SecurityRepository {

    /**
     * Source of connections; each call takes one and closes it when its statement is done.
     */
    private final Database db;

    public SecurityRepository(Database db) { this.db = db; }

    // -------- Logi logowan --------

    public void logLoginAttempt(String nick, String ip, String event) {
        // A missing nick or IP, or a blank IP, is dropped without writing anything; event may
        // still be null and is stored as given.
        if (nick == null || ip == null || ip.isBlank()) return;
        String sql = "INSERT INTO bell_login_log (nick_lower, ip, event, created_at) VALUES (?,?,?,?)";
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // Stored lowercased so that findIpsForNick, which lowercases its input the same way,
            // matches regardless of case.
            ps.setString(1, nick.toLowerCase());
            ps.setString(2, ip);
            ps.setString(3, event);
            // Timestamp in epoch milliseconds; the list queries sort on this column.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("logLoginAttempt", ex);
        }
    }

    public List<LoginLogEntry> findRecentLogs(int limit) {
        // Newest first; limit becomes the SQL LIMIT, so 50 returns at most the 50 latest attempts.
        String sql = "SELECT * FROM bell_login_log ORDER BY created_at DESC LIMIT ?";
        List<LoginLogEntry> out = new ArrayList<>();
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(mapLog(rs));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findRecentLogs", ex);
        }
        return out;
    }

    /** Zwraca IP rejestracji oraz IP, z ktorych nick sie logowal. */
    public List<String> findIpsForNick(String nick, String regIp, int logLimit) {
        Set<String> ips = new LinkedHashSet<>();
        if (regIp != null && !regIp.isBlank()) ips.add(regIp);
        // Grouped by IP and ordered by each IP's newest row: DISTINCT with ORDER BY an unselected
        // column fails on MySQL and orders by an arbitrary row elsewhere.
        String sql = "SELECT ip FROM bell_login_log WHERE nick_lower = ? GROUP BY ip ORDER BY MAX(created_at) DESC LIMIT ?";
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, nick.toLowerCase());
            ps.setInt(2, logLimit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ip = rs.getString("ip");
                    // Null or blank IPs from the log are skipped, like the guard in
                    // logLoginAttempt.
                    if (ip != null && !ip.isBlank()) ips.add(ip);
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findIpsForNick", ex);
        }
        return new ArrayList<>(ips);
    }

    // -------- IP blacklist --------

    public void addIpBan(String ip, String reason, String source, String relatedNick) {
        // Null or blank IPs are ignored, so no empty ban row is written.
        if (ip == null || ip.isBlank()) return;
        // Skladnia "insert ignore" zalezy od bazy — abstrahujemy przez db.insertIgnore().
        String sql = db.insertIgnore() + " INTO bell_ip_blacklist (ip, reason, source, related_nick, created_at) VALUES (?,?,?,?,?)";
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, ip);
            ps.setString(2, reason);
            ps.setString(3, source);
            ps.setString(4, relatedNick);
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException("addIpBan", ex);
        }
    }

    public boolean removeIpBan(String ip) {
        if (ip == null) return false;
        String sql = "DELETE FROM bell_ip_blacklist WHERE ip = ?";
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, ip);
            // True when at least one row was deleted; false for an IP that had no ban.
            return ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RuntimeException("removeIpBan", ex);
        }
    }

    public boolean isIpBlacklisted(String ip) {
        // Null or blank never counts as banned and returns false without querying.
        if (ip == null || ip.isBlank()) return false;
        // Exact string match on ip; SELECT 1 with LIMIT 1 only tests existence, and rs.next()
        // reports whether a row came back.
        String sql = "SELECT 1 FROM bell_ip_blacklist WHERE ip = ? LIMIT 1";
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException ex) {
            throw new RuntimeException("isIpBlacklisted", ex);
        }
    }

    public List<IpBanEntry> findAllIpBans(int limit) {
        String sql = "SELECT * FROM bell_ip_blacklist ORDER BY created_at DESC LIMIT ?";
        List<IpBanEntry> out = new ArrayList<>();
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(mapIpBan(rs));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findAllIpBans", ex);
        }
        return out;
    }

    // -------- Discord blacklist --------

    public List<BlacklistEntry> findAllBlacklist(int limit) {
        // Read-only here: this class has no insert or delete for this table.
        String sql = "SELECT * FROM bell_blacklist ORDER BY created_at DESC LIMIT ?";
        List<BlacklistEntry> out = new ArrayList<>();
        try (Connection con = db.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(mapBlacklist(rs));
            }
        } catch (SQLException ex) {
            throw new RuntimeException("findAllBlacklist", ex);
        }
        return out;
    }

    public int countIpBans() { return countTable("bell_ip_blacklist"); }
    public int countBlacklist() { return countTable("bell_blacklist"); }

    private int countTable(String table) {
        try (Connection con = db.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + table);
             ResultSet rs = ps.executeQuery()) {
            // COUNT(*) yields one row; the 0 fallback covers the case where none comes back.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException ex) {
            throw new RuntimeException("countTable", ex);
        }
    }

    /**
     * Column names must match the SELECT * results; the nick comes from nick_lower, so it is the
     * lowercased form rather than as typed.
     */
    private LoginLogEntry mapLog(ResultSet rs) throws SQLException {
        LoginLogEntry e = new LoginLogEntry();
        e.setId(rs.getLong("id"));
        e.setNick(rs.getString("nick_lower"));
        e.setIp(rs.getString("ip"));
        e.setEvent(rs.getString("event"));
        e.setCreatedAt(rs.getLong("created_at"));
        return e;
    }

    /**
     * No id is mapped for a ban; removeIpBan also addresses bans by ip alone.
     */
    private IpBanEntry mapIpBan(ResultSet rs) throws SQLException {
        IpBanEntry e = new IpBanEntry();
        e.setIp(rs.getString("ip"));
        e.setReason(rs.getString("reason"));
        e.setSource(rs.getString("source"));
        e.setRelatedNick(rs.getString("related_nick"));
        e.setCreatedAt(rs.getLong("created_at"));
        return e;
    }

    private BlacklistEntry mapBlacklist(ResultSet rs) throws SQLException {
        BlacklistEntry e = new BlacklistEntry();
        e.setNickLower(rs.getString("nick_lower"));
        e.setDiscordId(rs.getString("discord_id"));
        e.setReason(rs.getString("reason"));
        e.setCreatedAt(rs.getLong("created_at"));
        return e;
    }
}
