/*
 * Tests the Discord side of BellGate, with the plug-in running under Host and JDA replaced by
 * mocks. start swaps the real bot start for one whose JDABuilder yields the mocked JDA, guild and
 * DM channel. slash and press then feed slash-command and button events straight to the
 * DiscordManager listener and collect its replies. The tests cover registration, account linking
 * with in-game codes, login confirmation buttons with their timeouts and IP blocking, and the VIP
 * role following grants.
 */
package pl.evtara.bellgate.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.*;
import java.util.stream.Stream;

import net.dv8tion.jda.api.*;
import net.dv8tion.jda.api.components.MessageTopLevelComponent;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.entities.*;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.requests.RestAction;
import net.dv8tion.jda.api.requests.restaction.*;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.model.BellAccount;
import standin.Host;

/** Mockito stands in for Discord; the plug-in, its services and SQLite are real. */
class DiscordJobsTest {

    @TempDir
    File dir;

    private Host host;
    private BellGate plugin;
    private DiscordManager bot;
    private final JDA jda = rest(JDA.class, null);
    private final Guild guild = rest(Guild.class, null);
    private final Member member = rest(Member.class, null);
    private final PrivateChannel dms = rest(PrivateChannel.class, null);
    /**
     * Not final, because loginConfirmationButtons swaps in a DM action that fails.
     */
    private MessageCreateAction dm = rest(MessageCreateAction.class, null);

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** A JDA mock: calls returning its type give itself, other RestActions a succeeding one; its
     *  queue and flatMap hand result on (a Throwable to the failure callback). */
    @SuppressWarnings("unchecked")
    private static <T> T rest(Class<T> type, Object result) {
        return mock(type, inv -> {
            Object[] a = inv.getArguments();
            Class<?> rt = inv.getMethod().getReturnType();
            // A Throwable result moves queue to its second argument, the failure callback;
            // otherwise the first, the success callback, gets result.
            int i = result instanceof Throwable ? 1 : 0;
            switch (inv.getMethod().getName()) {
                // A missing or null callback is skipped; e.g. rest(CacheRestAction.class,
                // dms).queue(ok) calls ok.accept(dms).
                case "queue": if (a.length > i && a[i] != null) ((Consumer<Object>) a[i]).accept(result); return null;
                // On success flatMap runs its function on result; on failure it returns the mock
                // itself, whose queue then hands the Throwable to the failure callback.
                case "flatMap": return i == 1 ? inv.getMock() : ((Function<Object, ?>) a[0]).apply(result);
                // Self-typed returns keep builder chains on one mock; other RestAction types get a
                // fresh succeeding mock with no result, and everything else gets Mockito's
                // defaults.
                default: return rt.isInstance(inv.getMock()) ? inv.getMock()
                        : RestAction.class.isAssignableFrom(rt) ? rest(rt, null) : RETURNS_DEFAULTS.answer(inv);
            }
        });
    }

    /** BellGate runs DiscordManager.start() on a scheduler thread, where Mockito's static mock (bound to
     *  its thread) can't reach: the token's space fails that real start; the manager starts here. */
    private void start(String... settings) throws Exception {
        // The two Discord settings come first, then the test's own.
        host = Host.start(dir, Stream.concat(Stream.of("discord.enabled=true", "discord.token=test token"),
                Stream.of(settings)).toArray(String[]::new));
        plugin = (BellGate) Bukkit.getPluginManager().getPlugin("BellGate");
        // The manager sits in a private field of the plug-in and is read by reflection.
        Field field = BellGate.class.getDeclaredField("discord");
        field.setAccessible(true);
        bot = (DiscordManager) field.get(plugin);
        JDABuilder builder = rest(JDABuilder.class, null);
        // build hands back the JDA mock, whose guild list holds only the guild mock.
        doReturn(jda).when(builder).build();
        doReturn(List.of(guild)).when(jda).getGuilds();
        doReturn(rest(SelfUser.class, null)).when(jda).getSelfUser();
        // Every DM text returns the dm action current at this point; press later reads that
        // action's setComponents calls.
        doReturn(dm).when(dms).sendMessage(any(CharSequence.class));
        // The static mock exists only inside this block and on this thread, so bot.start must run
        // here for createLight to return the builder mock.
        try (MockedStatic<JDABuilder> jdaBuilder = mockStatic(JDABuilder.class)) {
            jdaBuilder.when(() -> JDABuilder.createLight("test token")).thenReturn(builder);
            bot.start();
        }
        // Confirms that the manager registered itself for events on the builder.
        verify(builder).addEventListeners(bot);
    }

    private List<String> reply(String key, Object... args) {
        // Expected text from the language file; args go to get as given, in these tests as name
        // and value pairs.
        return List.of(plugin.getBellConfig().lang().get(key, args));
    }

    private BellAccount acc(String nick) {
        return plugin.getAccountRepository().findByNick(nick).orElseThrow();
    }

    /** A user the bot can find, whose DM channel opens or fails to. */
    private User user(String id, String name, boolean dmFails) {
        User u = rest(User.class, null);
        doReturn(id).when(u).getId();
        doReturn(name).when(u).getEffectiveName();
        // When dmFails, opening the DM channel delivers that exception to the failure callback;
        // otherwise it delivers dms.
        doReturn(rest(CacheRestAction.class, dmFails ? new IllegalStateException("DMs closed") : dms))
                .when(u).openPrivateChannel();
        // The bot finds the user by id on the JDA mock.
        doReturn(rest(CacheRestAction.class, u)).when(jda).retrieveUserById(id);
        return u;
    }

    /** Runs /name with its one option set to value; returns the replies. */
    private List<String> slash(String name, String value, User user) {
        // Deep stubs make getHook() and getOption(..) return the same nested mock on each call, so
        // the stubs here and the verify below reach it.
        SlashCommandInteractionEvent e = mock(SlashCommandInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(e.getName()).thenReturn(name);
        when(e.getOption(anyString()).getAsString()).thenReturn(value);
        when(e.getUser()).thenReturn(user);
        when(e.getGuild()).thenReturn(guild);
        when(e.getMember()).thenReturn(member);
        bot.onSlashCommandInteraction(e);
        ArgumentCaptor<String> replies = ArgumentCaptor.forClass(String.class);
        // atLeast(0) lets a command with no hook reply give an empty list instead of failing.
        verify(e.getHook(), atLeast(0)).sendMessage(replies.capture());
        return replies.getAllValues();
    }

    private void register(String nick, User user) {
        // Registration must answer only with regReply.
        assertEquals(reply("discord.regReply"), slash("rejestracja", nick, user));
    }

    /** Presses a button of the last login DM; that DM must become text, without buttons. */
    private List<String> press(int button, String text) throws Exception {
        ArgumentCaptor<MessageTopLevelComponent> rows = ArgumentCaptor.forClass(MessageTopLevelComponent.class);
        // getValue below takes the last captured row, so the pressed button belongs to the newest
        // DM.
        verify(dm, atLeastOnce()).setComponents(rows.capture());
        ButtonInteractionEvent e = mock(ButtonInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(e.getComponentId()).thenReturn(((ActionRow) rows.getValue()).getButtons().get(button).getCustomId());
        WebhookMessageEditAction<Message> edit = rest(WebhookMessageEditAction.class, null);
        when(e.getHook().editOriginal(text)).thenReturn(edit);
        bot.onButtonInteraction(e);
        // setComponents() with no arguments is the DM edit dropping its buttons.
        verify(edit).setComponents();
        // Running no action collects what the game sent in response to the press.
        return host.run("");
    }

    @Test
    void rejestracja() throws Exception {
        start("discord.registeredRoleId=42");
        Role registered = rest(Role.class, null);
        doReturn(registered).when(guild).getRoleById("42");
        User ann = user("1", "Ann", false);
        User bob = user("2", "Bob", false);
        register("Ann_01", ann); // its only reply has no password
        ArgumentCaptor<CharSequence> sent = ArgumentCaptor.forClass(CharSequence.class);
        verify(dms).sendMessage(sent.capture());
        // The password is the text inside the DM's backticks; (?s) lets .* cross line breaks.
        String password = sent.getValue().toString().replaceAll("(?s).*`(.+)`.*", "$1");
        BellAccount acc = acc("Ann_01");
        assertEquals("ACTIVE 1 Ann", acc.getStatus() + " " + acc.getDiscordId() + " " + acc.getDiscordName());
        assertTrue(plugin.getPasswordHasher().verify(password, acc.getPassHash()));

        // Nicks clash regardless of case, and the reply quotes the nick as it was asked for.
        assertEquals(reply("discord.nickTaken", "nick", "ann_01"), slash("rejestracja", "ann_01", bob));
        assertEquals(reply("discord.alreadyRegistered", "nick", "Ann_01"), slash("rejestracja", "Zed", ann));
        assertEquals(reply("discord.invalidNick"), slash("rejestracja", "a-b", bob));
        // Blacklisting Discord id 3 refuses that user even under a new nick.
        plugin.getAccountRepository().addBlacklist("Cheater", "3", "test");
        assertEquals(reply("discord.banned"), slash("rejestracja", "Cid", user("3", "Cid", false)));
        // When the DM fails the reply says so, yet the account is still created.
        assertEquals(reply("discord.regDmFailed"), slash("rejestracja", "Dan", user("4", "Dan", true)));
        assertTrue(plugin.getAccountRepository().exists("Dan"));
        verify(guild, times(1)).addRoleToMember(member, registered); // Dan, without the DM, gets no role
    }

    @Test
    void polaczInGameAndOnDiscord() throws Exception {
        start();
        String added = host.run("console bellgate add Steve").get(0);
        host.run("join Steve");
        assertEquals(List.of("[msg Steve] [BellGate] Log in with /login <password>"), host.run("cmd Steve polacz"));
        host.run("cmd Steve login " + added.substring(added.lastIndexOf(' ') + 1));
        List<String> out = host.run("cmd Steve polacz");
        // The code is the last six characters of the first line.
        String code = out.get(0).substring(out.get(0).length() - 6);
        assertEquals(List.of("[msg Steve] [BellGate] Your link code: " + code,
                "[msg Steve] [BellGate] On our Discord, type /polacz " + code,
                "[msg Steve] [BellGate] The code is valid for 5 minutes."), out);
        // A second polacz issues another code before linking; it is used later to reach the
        // already-linked case.
        String second = host.run("cmd Steve polacz").get(0);

        User ann = user("1", "Ann", false);
        User bob = user("2", "Bob", false);
        register("Ann_01", ann);
        assertEquals(reply("discord.linkInvalid"), slash("polacz", "ZZZZZZ", bob));
        // The first user already owns an account, so its Discord id cannot link another.
        assertEquals(reply("discord.linkDiscordTaken"), slash("polacz", code, ann));
        // Lower case still matches the code.
        assertEquals(reply("discord.linkSuccess", "nick", "Steve"), slash("polacz", code.toLowerCase(), bob));
        BellAccount acc = acc("Steve");
        assertEquals("ACTIVE 2 Bob", acc.getStatus() + " " + acc.getDiscordId() + " " + acc.getDiscordName());
        assertEquals(reply("discord.linkAlreadyLinked"),
                slash("polacz", second.substring(second.length() - 6), user("3", "Cid", false)));
        assertEquals(List.of("[msg Steve] [BellGate] Your account is already linked to Discord."),
                host.run("cmd Steve polacz"));
    }

    @Test
    void loginConfirmationButtons() throws Exception {
        // A 2 s login timeout and a 4 s confirmation timeout differ so the waits below show which
        // one applies; a denial also blocks the IP.
        start("security.autoBlockIpOnDiscordDeny=true", "auth.loginTimeoutSeconds=2", "auth.confirmTimeoutSeconds=4");
        register("Ann_01", user("1", "Ann", false));
        host.run("join Ann_01 10.0.0.5");
        // Joining from a new address sends the confirmation DM.
        verify(dms).sendMessage(reply("discord.confirmText", "nick", "Ann_01", "ip", "10.0.0.5").get(0));
        // Movement stays blocked while the confirmation is pending.
        assertEquals(List.of("[move Ann_01] cancelled"), host.run("move Ann_01"));
        assertEquals(List.of("[msg Ann_01] [BellGate] Login confirmed on Discord."),
                press(0, reply("discord.confirmApprovedMsg").get(0)));
        assertEquals(List.of("[move Ann_01] ok"), host.run("move Ann_01"));
        // Approval records the address as trusted.
        assertTrue(plugin.getAccountRepository().isTrustedIp(acc("Ann_01").getId(), "10.0.0.5"));

        host.run("quit Ann_01");
        host.run("join Ann_01 10.0.0.6");
        assertEquals("[kick Ann_01] The login was denied on Discord.",
                press(1, reply("discord.confirmDeniedMsg").get(0)).get(0));
        // The denied address is blacklisted because autoBlockIpOnDiscordDeny is on.
        assertTrue(plugin.getSecurityRepository().isIpBlacklisted("10.0.0.6"));

        // No answer: the confirmation's timeout kicks, not the login timeout.
        host.run("join Ann_01 10.0.0.7");
        // After 3 s the 2 s login timeout would already have kicked; nothing happens until 4 s.
        assertEquals(List.of(), host.run("wait 3"));
        assertEquals(List.of("[kick Ann_01] The login was not confirmed on Discord in time."), host.run("wait 1"));

        // A DM that fails: back to /login and its timeout; a late approval finds nothing pending.
        dm = rest(MessageCreateAction.class, new IllegalStateException("DMs closed"));
        doReturn(dm).when(dms).sendMessage(any(CharSequence.class));
        assertEquals("[msg Ann_01] [BellGate] Could not send you a Discord DM. Log in with /login <password>",
                host.run("join Ann_01 10.0.0.8").get(1));
        assertEquals(List.of(), press(0, reply("discord.confirmApprovedMsg").get(0)));
        // The fallback runs under the 2 s login timeout.
        assertEquals(List.of("[kick Ann_01] You did not log in in time."), host.run("wait 2"));
    }

    @Test
    void vipRoleFollowsGrantAndRevoke() throws Exception {
        // The guild mock returns a role for the configured id, and the member is found by the
        // Discord id from registration.
        start("vip.discordRoleId=55");
        register("Ann_01", user("1", "Ann", false));
        Role vip = rest(Role.class, null);
        doReturn(vip).when(guild).getRoleById("55");
        doReturn(rest(CacheRestAction.class, member)).when(guild).retrieveMemberById("1");
        host.run("console bellgate vip Ann_01 30");
        // Granting and then revoking VIP from the console adds and then removes the role on
        // Discord.
        verify(guild).addRoleToMember(member, vip);
        host.run("console bellgate unvip Ann_01");
        verify(guild).removeRoleFromMember(member, vip);
    }
}
