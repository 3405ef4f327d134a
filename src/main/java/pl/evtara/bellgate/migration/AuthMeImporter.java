package pl.evtara.bellgate.migration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.util.UuidUtil;

/** Import kont z bazy SQLite AuthMe (hash AuthMe zostaje, przehashowanie przy logowaniu). */
public class AuthMeImporter {

    public record Result(boolean success, String error, int read, int inserted) {
    }

    private final Logger log;

    public AuthMeImporter(Logger log) {
        this.log = log;
    }

    /**
     * Reads every row of AuthMe's table and adds each nick that is not an account yet as LEGACY.
     * A missing file or table gives an error result, not a throw.
     */
    public Result run(File file, String table, AccountRepository repo) {
        if (!file.isFile()) return new Result(false, "Brak pliku AuthMe: " + file.getPath(), 0, 0);
        // The table name goes into the SQL text, so only a plain identifier is accepted.
        if (table == null || !table.matches("[A-Za-z0-9_]+"))
            return new Result(false, "Nieprawidłowa nazwa tabeli: " + table, 0, 0);
        List<BellAccount> rows = new ArrayList<>();
        String sql = "SELECT username, realname, password, ip, regip, regdate, lastlogin FROM \"" + table + "\"";
        // AuthMe's file is read through its own connection, closed before BellGate's pool is used.
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String realname = rs.getString("realname");
                String nick = realname != null && !realname.isBlank() ? realname : rs.getString("username");
                String regIp = rs.getString("regip");
                BellAccount a = new BellAccount();
                a.setMcNick(nick);
                a.setOfflineUuid(UuidUtil.offlineUuid(nick));
                a.setPassHash(rs.getString("password"));
                a.setStatus(AccountStatus.LEGACY);
                a.setRegIp(regIp != null && !regIp.isBlank() ? regIp : rs.getString("ip"));
                a.setRegisteredAt(rs.getLong("regdate"));
                a.setLastLogin(rs.getLong("lastlogin"));
                rows.add(a);
            }
        } catch (SQLException ex) {
            return new Result(false, "Błąd odczytu AuthMe: " + ex.getMessage(), 0, 0);
        }
        int inserted = 0;
        for (BellAccount a : rows) {
            if (repo.exists(a.getMcNick())) continue;
            repo.insert(a);
            inserted++;
        }
        log.info("[AuthMe] Import: odczytano " + rows.size() + ", dodano " + inserted
                + ", pominieto " + (rows.size() - inserted) + ".");
        return new Result(true, null, rows.size(), inserted);
    }
}
