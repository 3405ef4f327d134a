/*
 * Wraps a HikariCP connection pool over either an SQLite file or a MySQL/MariaDB server, chosen
 * once from the configuration section in the constructor. The `sqlite` flag set there drives every
 * dialect choice afterwards: the duplicate-tolerant INSERT prefix, the id column syntax, the table
 * engine and where indexes are declared. Callers construct it, call initSchema once to create
 * tables and indexes and apply the column migration, then borrow connections via getConnection,
 * and finally call close to shut the pool down.
 */
package pl.evtara.bellgate.db;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Warstwa dostepu do bazy. Domyslnie SQLite (plik w folderze danych pluginu).
 * Tryb MySQL uruchamiany gdy type=mysql lub type=mariadb.
 *
 * SQLite uzywa puli z jednym polaczeniem (maximumPoolSize=1).
 */
public class Database {

    /**
     * Single pool shared by every caller of getConnection; it is created in the constructor and
     * only released by close.
     */
    private final HikariDataSource dataSource;
    /**
     * Dialect switch read by insertIgnore and initSchema; it is fixed for the object's lifetime.
     */
    private final boolean sqlite;

    public Database(Plugin plugin, ConfigurationSection cfg) {
        // A missing section yields the SQLite defaults instead of a lookup on null.
        String type = (cfg == null) ? "sqlite" : cfg.getString("type", "sqlite");
        // Only "mysql" or "mariadb" (any case) select the server mode; every other value,
        // including an unknown one such as "postgres", falls back to SQLite.
        this.sqlite = !"mysql".equalsIgnoreCase(type) && !"mariadb".equalsIgnoreCase(type);

        HikariConfig hc = new HikariConfig();
        hc.setPoolName("BellGate-Hikari");

        if (sqlite) {
            String fileName = (cfg == null) ? "data.db" : cfg.getString("file", "data.db");
            File dbFile = new File(plugin.getDataFolder(), fileName);
            // Creates the directory holding the database file, so a value like "sub/data.db" gets
            // its "sub" folder before the driver opens the file.
            dbFile.getParentFile().mkdirs();
            hc.setDriverClassName("org.sqlite.JDBC");
            hc.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            // Every borrower shares this one connection, so a caller that holds a connection open
            // makes all other getConnection calls wait until it is returned.
            hc.setMaximumPoolSize(1); // jedno polaczenie dla SQLite
        } else {
            String host = cfg.getString("host", "127.0.0.1");
            int port = cfg.getInt("port", 3306);
            String name = cfg.getString("name", "bellgate");
            boolean useSSL = cfg.getBoolean("useSSL", false);
            hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hc.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + name
                    + "?useSSL=" + useSSL + "&allowPublicKeyRetrieval=true"
                    + "&characterEncoding=utf8&serverTimezone=UTC");
            hc.setUsername(cfg.getString("user", "bellgate"));
            hc.setPassword(cfg.getString("password", ""));
            hc.setMaximumPoolSize(cfg.getInt("poolSize", 10));
            // Driver-side prepared statement cache settings, applied only in server mode.
            hc.addDataSourceProperty("cachePrepStmts", "true");
            hc.addDataSourceProperty("prepStmtCacheSize", "250");
            hc.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        }

        // Building the data source starts the pool with the settings gathered above, so no setting
        // can be changed afterwards.
        this.dataSource = new HikariDataSource(hc);
    }

    public boolean isSqlite() {
        return sqlite;
    }

    /** Prefiks INSERT odporny na duplikaty dla dialektu SQLite/MySQL. */
    public String insertIgnore() {
        // Prefixed to an INSERT so rows that collide with a primary or unique key are skipped
        // without an error, e.g. insertIgnore() + " INTO bell_trusted_ips ..." leaves an existing
        // (account, IP) pair untouched.
        return sqlite ? "INSERT OR IGNORE" : "INSERT IGNORE";
    }

    public Connection getConnection() throws SQLException {
        // The caller owns the returned connection and must close it, typically with
        // try-with-resources, to hand it back to the pool.
        return dataSource.getConnection();
    }

    /** Tworzy wymagane tabele i indeksy. */
    public void initSchema() throws SQLException {
        // SQLite needs INTEGER PRIMARY KEY AUTOINCREMENT for an auto id; MySQL uses INT
        // AUTO_INCREMENT.
        String idCol = sqlite ? "id INTEGER PRIMARY KEY AUTOINCREMENT"
                : "id INT AUTO_INCREMENT PRIMARY KEY";
        String engine = sqlite ? "" : " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

        // Indeksy inline dla MySQL (SQLite tworzy je osobno ponizej).
        String accIdx = sqlite ? ""
                : ", INDEX idx_bell_discord (discord_id), INDEX idx_bell_premium (premium_uuid)";
        // Index clauses are appended inside the column list, so each one begins with a comma and
        // is empty for SQLite.
        String vipIdx = sqlite ? "" : ", INDEX idx_vip_account (account_id)";

        // nick_lower is UNIQUE, so at most one account can exist per lowercased nick; numeric
        // timestamps default to 0, and status starts as LEGACY unless the insert sets it.
        String accounts = "CREATE TABLE IF NOT EXISTS bell_accounts ("
                + idCol + ", "
                + "discord_id VARCHAR(32), "
                + "discord_name VARCHAR(64), "
                + "mc_nick VARCHAR(32) NOT NULL, "
                + "nick_lower VARCHAR(32) NOT NULL UNIQUE, "
                + "offline_uuid CHAR(36), "
                + "premium_uuid CHAR(36), "
                + "pass_hash VARCHAR(255), "
                + "status VARCHAR(16) NOT NULL DEFAULT 'LEGACY', "
                + "totp_key VARCHAR(64), "
                + "reg_ip VARCHAR(45), "
                + "registered_at BIGINT NOT NULL DEFAULT 0, "
                + "last_login BIGINT NOT NULL DEFAULT 0, "
                + "vip_until BIGINT NOT NULL DEFAULT 0, "
                + "vip_tokens INT NOT NULL DEFAULT 0"
                + accIdx
                + ")" + engine;

        String vipHistory = "CREATE TABLE IF NOT EXISTS bell_vip_history ("
                + idCol + ", "
                + "account_id INT NOT NULL, "
                + "source VARCHAR(32) NOT NULL, "
                + "days_added INT NOT NULL, "
                + "token_added INT NOT NULL DEFAULT 1, "
                + "created_at BIGINT NOT NULL"
                + vipIdx
                + ")" + engine;

        // Wiele IP na konto. Klucz zlozony (konto, IP).
        String trustedIps = "CREATE TABLE IF NOT EXISTS bell_trusted_ips ("
                + "account_id INT NOT NULL, "
                + "ip VARCHAR(45) NOT NULL, "
                + "added_at BIGINT NOT NULL, "
                + "PRIMARY KEY (account_id, ip)"
                + ")" + engine;

        // Keyed by the lowercased nick, so a nick can be blacklisted at most once.
        String blacklist = "CREATE TABLE IF NOT EXISTS bell_blacklist ("
                + "nick_lower VARCHAR(32) PRIMARY KEY, "
                + "discord_id VARCHAR(32), "
                + "reason VARCHAR(255), "
                + "created_at BIGINT NOT NULL"
                + ")" + engine;

        String ipBlacklist = "CREATE TABLE IF NOT EXISTS bell_ip_blacklist ("
                + "ip VARCHAR(45) PRIMARY KEY, "
                + "reason VARCHAR(255), "
                + "source VARCHAR(64), "
                + "related_nick VARCHAR(32), "
                + "created_at BIGINT NOT NULL"
                + ")" + engine;

        // Log zdarzen logowania (nick, IP, zdarzenie, czas).
        String loginLog = "CREATE TABLE IF NOT EXISTS bell_login_log ("
                + (sqlite ? "id INTEGER PRIMARY KEY AUTOINCREMENT"
                          : "id BIGINT AUTO_INCREMENT PRIMARY KEY") + ", "
                + "nick_lower VARCHAR(32) NOT NULL, "
                + "ip VARCHAR(45) NOT NULL, "
                + "event VARCHAR(32) NOT NULL, "
                + "created_at BIGINT NOT NULL"
                + ")" + engine;

        // All DDL runs on one borrowed connection; IF NOT EXISTS lets the method run on every
        // startup without touching tables that already exist.
        try (Connection con = getConnection(); Statement st = con.createStatement()) {
            st.executeUpdate(accounts);
            st.executeUpdate(vipHistory);
            st.executeUpdate(trustedIps);
            st.executeUpdate(blacklist);
            st.executeUpdate(ipBlacklist);
            st.executeUpdate(loginLog);
            // Indeksy (SQLite - idempotentne; MySQL ma je juz inline powyzej).
            if (sqlite) {
                // In SQLite these names share one schema-wide namespace, so each index needs its
                // own name; the blacklist and login-log indexes are created only in SQLite mode,
                // as no inline equivalents exist for MySQL.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_bell_discord ON bell_accounts (discord_id)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_bell_premium ON bell_accounts (premium_uuid)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_vip_account ON bell_vip_history (account_id)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_blacklist_discord ON bell_blacklist (discord_id)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_login_log_ip ON bell_login_log (ip)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_login_log_nick ON bell_login_log (nick_lower)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_login_log_time ON bell_login_log (created_at)");
            }
            // Migracja: dodaj discord_name do istniejacej tabeli, jesli go brak
            // (nowa instalacja ma go juz w CREATE TABLE - wtedy ALTER sie wysypie).
            tryAddColumn(st, "bell_accounts", "discord_name", "VARCHAR(64)");
        }
    }

    /** Dodaje kolumne ignorujac blad "column already exists" (idempotentne migracje). */
    private void tryAddColumn(Statement st, String table, String column, String type) {
        try {
            // Any SQLException from the ALTER is swallowed, so this migration step never aborts
            // initSchema.
            st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        } catch (SQLException ignored) {
            // kolumna juz istnieje
        }
    }

    public void close() {
        // The isClosed check means a second call does nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
