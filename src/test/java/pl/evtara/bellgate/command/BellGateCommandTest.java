/*
 * Runs the /bellgate admin command from the console and from players and checks each reply line:
 * usage on bad arguments, nick validation, case-insensitive lookups, VIP grant and revoke, and tab
 * completion. It also checks that only an op may use the command, and that a bare /bellgate opens
 * the accounts GUI for that op.
 */
package pl.evtara.bellgate.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.bellgate.BellGate;
import standin.Host;

class BellGateCommandTest {

    /**
     * The reply for any empty, incomplete, malformed or unknown argument list.
     */
    private static final String USAGE = "[BellGate] Usage: /bellgate | /bellgate add <nick> | "
            + "/bellgate vip <nick> [days] | /bellgate unvip <nick>";
    /**
     * Regex for the add reply; the generated password is ten word characters.
     */
    private static final String ADDED = "\\[BellGate] Account Steve added\\. Password: \\w{10}";

    @TempDir
    File dir;

    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** The one line the action sends to who ("console" or "msg <nick>"), without that tag. */
    private String reply(String who, String action) throws Exception {
        List<String> out = host.run(action).stream().filter(l -> l.startsWith("[" + who)).toList();
        // Exactly one matching line must come out, and the assertion message lists what did.
        assertEquals(1, out.size(), out.toString());
        // Cuts the tag off: the index after "] " turns "[console] [BellGate] Done" into
        // "[BellGate] Done".
        return out.get(0).substring(out.get(0).indexOf(']') + 2);
    }

    private String console(String args) throws Exception {
        return reply("console", "console bellgate " + args);
    }

    @Test
    void addVipUnvipFromConsoleWithUsageForBadArguments() throws Exception {
        host = Host.start(dir);
        for (String bad : List.of("", "add", "vip Steve 2x", "unvip", "list")) assertEquals(USAGE, console(bad));
        assertEquals("[BellGate] Invalid nick (3-16 letters, digits or _).", console("add St-eve"));
        assertTrue(console("add Steve").matches(ADDED));
        // Nicks clash regardless of case; this reply echoes the nick as typed, while the vip reply
        // below shows the stored one.
        assertEquals("[BellGate] Account steve already exists.", console("add steve"));
        assertEquals("[BellGate] VIP granted to Steve for 5 days.", console("vip steve 5"));
        assertEquals("[BellGate] VIP revoked from Steve.", console("unvip Steve"));
        assertEquals("[BellGate] No account named Nobody.", console("vip Nobody"));

        CommandSender sender = Bukkit.getConsoleSender();
        TabCompleter tab = ((BellGate) Bukkit.getPluginManager().getPlugin("BellGate"))
                .getCommand("bellgate").getTabCompleter();
        // An empty prefix offers every subcommand; "U" still gives unvip, so the prefix match
        // ignores case.
        assertEquals(List.of("add", "vip", "unvip"), tab.onTabComplete(sender, null, "bellgate", new String[] {""}));
        assertEquals(List.of("unvip"), tab.onTabComplete(sender, null, "bellgate", new String[] {"U"}));
    }

    @Test
    void opPlayerUsesSubcommandsAndOpensGuiOthersAreRefused() throws Exception {
        // With the gate off, the op and the other player join without accounts or login and can
        // run commands at once.
        host = Host.start(dir, "gate.enabled=false");
        host.run("op Admin");
        host.run("join Admin");
        host.run("join Bob");
        assertTrue(reply("msg Admin", "cmd Admin bellgate add Steve").matches(ADDED));
        // Without a days argument, VIP lasts 30 days.
        assertEquals("[BellGate] VIP granted to Steve for 30 days.", reply("msg Admin", "cmd Admin bellgate vip Steve"));
        assertEquals("[BellGate] VIP revoked from Steve.", reply("msg Admin", "cmd Admin bellgate unvip Steve"));
        assertEquals(USAGE, reply("msg Admin", "cmd Admin bellgate vip"));
        host.run("cmd Admin bellgate");
        assertEquals("[inv Admin] BellGate - accounts (1/1)", host.run("inv Admin").get(0));
        // The non-op player gets the server's standard permission message.
        assertEquals("I'm sorry, but you do not have permission to perform this command.",
                reply("msg Bob", "cmd Bob bellgate"));
    }
}
