/*
 * Drives the BellGate join gate through Host commands (join, cmd, chat, move, wait, quit) and
 * compares the exact lines each action produces. Every test starts a server in its own temporary
 * folder, adds one account from the console and keeps its generated password. Each test then
 * checks one path: refusals at the gate, the login prompt and timeout, what a player who has not
 * logged in may do, or the automatic logins by session, trusted IP, Discord and premium status.
 */
package pl.evtara.bellgate.auth;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.model.LoginLogEntry;
import standin.Host;

class GateFlowTest {

    /**
     * Lines expected for the added account, tagged as a private message to it.
     */
    private static final String PROMPT = "[msg Steve] [BellGate] Log in with /login <password>";
    private static final String SUCCESS = "[msg Steve] [BellGate] Logged in. Have fun!";

    @TempDir
    File dir;

    private Host host;
    private String pass;

    /**
     * host stays null when start was never reached or threw, so there is then nothing to stop.
     */
    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private void start(String... settings) throws Exception {
        host = Host.start(dir, settings);
        String added = host.run("console bellgate add Steve").get(0);
        // The add reply ends with the password, so the text after its last space is the password,
        // e.g. "... Password: ab12cd34ef" gives "ab12cd34ef".
        pass = added.substring(added.lastIndexOf(' ') + 1);
    }

    /**
     * Leaves a completed login from ip behind, which later joins from the same address can reuse
     * through a session or a trusted IP.
     */
    private void login(String ip) throws Exception {
        host.run("join Steve " + ip);
        host.run("cmd Steve login " + pass);
        host.run("quit Steve");
    }

    @Test
    void gateRefusesUnknownNickBannedIpAndNickAlreadyLoggedIn() throws Exception {
        start();
        assertEquals(List.of("[kick Nobody] You are not on the whitelist of this server."),
                host.run("join Nobody 10.0.0.1"));
        host.run("hub invoke ipban.add ip=10.0.0.66");
        assertEquals(List.of("[kick Steve] Your IP address is banned on this server."),
                host.run("join Steve 10.0.0.66"));
        host.run("join Steve 10.0.0.2");
        host.run("cmd Steve login " + pass);
        assertEquals(List.of("[kick Steve] This account is already logged in on the server."),
                host.run("join Steve 10.0.0.3"));
        // A set ignores order and any repeats among the five newest log entries, so only which
        // events were written is checked.
        Set<String> events = ((BellGate) Bukkit.getPluginManager().getPlugin("BellGate"))
                .getSecurityRepository().findRecentLogs(5).stream().map(LoginLogEntry::getEvent).collect(toSet());
        assertEquals(Set.of("ACCOUNT_IN_USE", "PASSWORD_OK", "IP_BANNED", "NOT_WHITELISTED"), events);
    }

    @Test
    void promptTimeoutWrongPasswordAndLogin() throws Exception {
        // A one-second timeout lets wait 1.2 pass it, and a limit of two attempts makes the second
        // wrong password kick.
        start("auth.loginTimeoutSeconds=1", "auth.maxLoginAttempts=2");
        assertEquals(List.of(PROMPT), host.run("join Steve"));
        // The first wrong password only warns; the kick that follows comes from the timer.
        assertEquals(List.of("[msg Steve] [BellGate] Wrong password."), host.run("cmd Steve login nope"));
        assertEquals(List.of("[kick Steve] You did not log in in time."), host.run("wait 1.2"));

        host.run("join Steve");
        host.run("cmd Steve login nope");
        assertEquals(List.of("[kick Steve] Wrong password."), host.run("cmd Steve login nope"));

        host.run("join Steve");
        assertEquals(List.of(SUCCESS), host.run("cmd Steve login " + pass));
        assertEquals(List.of(), host.run("wait 1.2")); // the timeout was cleared
    }

    @Test
    void notLoggedInCannotChatMoveOrChangePasswordUntilLogin() throws Exception {
        start();
        host.run("join Steve");
        // An empty list means the chat line produced no output while not logged in.
        assertEquals(List.of(), host.run("chat Steve hi"));
        assertEquals(List.of("[move Steve] cancelled"), host.run("move Steve"));
        // Before login, changepassword is answered with the login prompt instead.
        assertEquals(List.of(PROMPT), host.run("cmd Steve changepassword " + pass + " newpass1"));

        host.run("cmd Steve login " + pass);
        assertEquals(List.of("[chat Steve] hi"), host.run("chat Steve hi"));
        assertEquals(List.of("[move Steve] ok"), host.run("move Steve"));
        assertEquals(List.of("[msg Steve] [BellGate] Password changed."),
                host.run("cmd Steve changepassword " + pass + " newpass1"));
        host.run("quit Steve");
        // A new address keeps session and trusted-IP logins out of the way, so the new password
        // must be typed.
        host.run("join Steve 10.0.0.9");
        assertEquals(List.of(SUCCESS), host.run("cmd Steve login newpass1"));
    }

    @Test
    void sessionLogsInOnRejoinFromTheSameIp() throws Exception {
        // With trusted-IP login off, the automatic login on the same address can only come from
        // the session; another address gets the prompt.
        start("auth.trustedIpLogin=false");
        login("10.0.0.1");
        assertEquals(List.of(SUCCESS), host.run("join Steve 10.0.0.1"));
        host.run("quit Steve");
        assertEquals(List.of(PROMPT), host.run("join Steve 10.0.0.2"));
    }

    @Test
    void trustedIpLogsInWithSessionsOff() throws Exception {
        // sessionMinutes=0 leaves the trusted IP recorded by the earlier login as the only
        // automatic path.
        start("auth.sessionMinutes=0");
        login("10.0.0.1");
        assertEquals(List.of("[msg Steve] [BellGate] Logged in automatically from a trusted IP address."),
                host.run("join Steve 10.0.0.1"));
        host.run("quit Steve");
        assertEquals(List.of(PROMPT), host.run("join Steve 10.0.0.2"));
    }

    @Test
    void linkedAccountFromNewIpIsToldTheDmFailed() throws Exception {
        // The token's space makes the real bot start fail at once, so no DM can be sent.
        start("discord.enabled=true", "discord.token=test token");
        host.run("hub invoke account.add nick=Alex discordId=123");
        // Both lines come from the one join: the confirmation notice, then the fallback to /login
        // after the DM fails.
        assertEquals(List.of(
                "[msg Alex] [BellGate] New IP address: confirm this login in the Discord DM from our bot,"
                        + " or log in with /login <password>",
                "[msg Alex] [BellGate] Could not send you a Discord DM. Log in with /login <password>"),
                host.run("join Alex 10.0.0.1"));
    }

    @Test
    void fastLoginPremiumJoinsWithoutPassword() throws Exception {
        start();
        // Once fastlogin has marked the nick, its join is logged in without a password and may
        // move.
        host.run("fastlogin Steve");
        assertEquals(List.of("[msg Steve] [BellGate] Logged in automatically (premium account)."),
                host.run("join Steve"));
        assertEquals(List.of("[move Steve] ok"), host.run("move Steve"));
    }
}
