/*
 * Drives the admin inventory GUI end to end through a Host that takes text actions (console and
 * player commands, joins, inventory dumps, slot clicks, chat) and returns the output lines. Each
 * test starts a fresh host in a temporary folder and adds an account for Admin. It then ops Admin,
 * joins it from an IP and logs it in, so every later click comes from a logged-in operator. The
 * tests address the 54-slot GUI by slot number, so they break if the menu layout changes.
 */
package pl.evtara.bellgate.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class AdminGuiTest {

    @TempDir
    File dir;

    private Host host;

    @BeforeEach
    void start() throws Exception {
        host = Host.start(dir);
        // The add command's first output line ends with the generated password, and the login
        // below takes its last space-separated word.
        String added = host.run("console bellgate add Admin").get(0);
        host.run("op Admin");
        host.run("join Admin 10.0.0.1");
        host.run("cmd Admin login " + added.substring(added.lastIndexOf(' ') + 1));
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** Runs the action and checks that its output holds each text. */
    private void expect(String action, String... texts) throws Exception {
        List<String> out = host.run(action);
        // All output lines are joined into one string, so each text only has to appear somewhere
        // and the order of lines is not checked.
        for (String t : texts) assertTrue(String.join("\n", out).contains(t), t + " in " + out);
    }

    @Test
    void listPagesActionMenuChatAddAndLanguage() throws Exception {
        // With Admin these make 47 accounts, more than the 45 list slots (0 to 44), so the list
        // has two pages: Admin and P10 to P53 on page 1, P54 and P55 on page 2.
        for (int i = 10; i < 56; i++) host.run("console bellgate add P" + i);
        expect("cmd Admin bellgate");
        expect("inv Admin", "accounts (1/2)", "0: Admin |", "44: P53 |", "53: Next page");
        expect("click Admin 53");
        expect("inv Admin", "accounts (2/2)", "0: P54 |", "1: P55 |", "45: Previous page");
        expect("click Admin 1");
        // Slot 1 of page 2 is P55, and clicking it opens that account's menu.
        expect("inv Admin", "Account: P55", "11: Grant VIP (30 days)");
        expect("click Admin 11", "VIP granted to P55 for 30 days.");
        expect("inv Admin", "4: P55 | Status: LEGACY", "VIP until ", "VIP purchases: 1");
        // The lp action lists LuckPerms nodes, so a grant shows up as group.vip and a revoke (slot
        // 15) leaves none.
        expect("lp P55", "group.vip");
        expect("click Admin 15", "VIP revoked from P55.");
        expect("lp P55", "no nodes");
        expect("click Admin 20", "Account P55 deleted.");
        // After the delete the list is back on page 1 with 46 accounts.
        expect("inv Admin", "accounts (1/2)", "Accounts: 46");

        // Each click on slot 50 arms a prompt for one chat message, so it is clicked again before
        // every attempt.
        expect("click Admin 50", "Type the new player's nick in chat");
        expect("chat Admin Bob_1", "Account Bob_1 added. Password: ");
        expect("click Admin 50");
        // The existence check ignores case, so bob_1 clashes with Bob_1.
        expect("chat Admin bob_1", "Account bob_1 already exists.");
        expect("click Admin 50");
        expect("chat Admin a b", "Invalid nick");
        expect("click Admin 50");
        expect("chat Admin cancel", "Adding cancelled.");
        // Once the prompt is cancelled, chat is no longer captured and reaches the chat output.
        expect("chat Admin hello", "[chat Admin] hello");

        // Slot 52 switches the language between EN and PL, and titles follow it; the second click
        // restores English.
        expect("click Admin 52");
        expect("inv Admin", "konta (1/2)", "52: Język: PL");
        expect("click Admin 52");
        expect("inv Admin", "accounts (1/2)");

        // A click in the player's own inventory (raw slot past the 54 GUI slots) is cancelled too,
        // so a shift-click cannot move an item into the GUI.
        InventoryClickEvent own = new InventoryClickEvent(Bukkit.getPlayerExact("Admin").getOpenInventory(), 60);
        Bukkit.getPluginManager().callEvent(own);
        assertTrue(own.isCancelled());
    }

    @Test
    void banThenRegistersUnbanAndLogBlocksIp() throws Exception {
        host.run("console bellgate add Victim");
        host.run("join Victim 10.0.0.2");
        host.run("cmd Victim login wrong");
        expect("cmd Admin bellgate");
        // With only Admin and Victim listed, slot 1 is Victim; slot 24 of the account menu bans it
        // and deletes the account, leaving 1.
        expect("click Admin 1");
        expect("click Admin 24", "Victim banned; IPs banned: 1.",
                "[kick Victim] You have been banned from this server.");
        expect("inv Admin", "Blacklist (1)", "IP bans (1)", "Accounts: 1");

        // Slot 46 opens the blacklist, slot 47 the IP bans and slot 49 returns to the list;
        // blacklist entries are stored in lower case.
        expect("click Admin 46");
        expect("inv Admin", "0: victim |");
        expect("click Admin 0", "victim removed from the blacklist.");
        expect("inv Admin", "Blacklisted: 0");
        expect("click Admin 49");
        expect("click Admin 47");
        expect("inv Admin", "0: 10.0.0.2 |");
        expect("click Admin 0", "IP 10.0.0.2 unbanned.");
        // After the unban, a nick without an account from that IP is refused only as not
        // whitelisted, not as banned.
        expect("join Other 10.0.0.2", "not on the whitelist");

        expect("click Admin 49");
        // Slot 51 opens the login log, where clicking an entry bans its IP; a second click reports
        // that the IP is already banned.
        expect("click Admin 51");
        expect("inv Admin", "0: other | Nick: other | IP: 10.0.0.2 | Event: Not whitelisted");
        expect("click Admin 0", "IP 10.0.0.2 banned.");
        expect("click Admin 0", "IP 10.0.0.2 is already banned.");
        expect("join Other 10.0.0.2", "[kick Other] Your IP address is banned on this server.");
        expect("inv Admin", "login log (1/1)");
    }
}
