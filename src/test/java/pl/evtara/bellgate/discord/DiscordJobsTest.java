package pl.evtara.bellgate.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.components.MessageTopLevelComponent;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.*;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.requests.RestAction;
import net.dv8tion.jda.api.requests.restaction.CacheRestAction;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;
import net.dv8tion.jda.api.requests.restaction.WebhookMessageEditAction;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import pl.evtara.bellgate.BellGate;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import standin.Host;

/** The Discord side is Mockito; the plug-in, its services and SQLite are real. */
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
    private final MessageCreateAction dm = rest(MessageCreateAction.class, null);

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /**
     * A JDA mock: a call returning its own type gives itself, one returning a RestAction a
     * succeeding one; its queue and flatMap pass result on (a Throwable to the failure callback).
     */
    @SuppressWarnings("unchecked")
    private static <T> T rest(Class<T> type, Object result) {
        return mock(type, inv -> {
            Object[] a = inv.getArguments();
            Class<?> rt = inv.getMethod().getReturnType();
            if (inv.getMethod().getName().equals("queue")) {
                int i = result instanceof Throwable ? 1 : 0;
                if (a.length > i && a[i] != null) ((Consumer<Object>) a[i]).accept(result);
                return null;
            }
            if (inv.getMethod().getName().equals("flatMap")) {
                return result instanceof Throwable ? inv.getMock() : ((Function<Object, ?>) a[0]).apply(result);
            }
            if (rt.isInstance(inv.getMock())) return inv.getMock();
            return RestAction.class.isAssignableFrom(rt) ? rest(rt, null) : RETURNS_DEFAULTS.answer(inv);
        });
    }

    /**
     * Starts the server with the bot on. BellGate runs DiscordManager.start() on a scheduler thread,
     * which Mockito's static mock (bound to one thread) does not reach; the token's space makes that
     * real JDA start fail at once, and the same manager is started here with JDABuilder mocked.
     */
    private void start(String... settings) throws Exception {
        host = Host.start(dir, Stream.concat(Stream.of("discord.enabled=true", "discord.token=test token"),
                Stream.of(settings)).toArray(String[]::new));
        plugin = (BellGate) Bukkit.getPluginManager().getPlugin("BellGate");
        Field field = BellGate.class.getDeclaredField("discord");
        field.setAccessible(true);
        bot = (DiscordManager) field.get(plugin);
        JDABuilder builder = rest(JDABuilder.class, null);
        doReturn(jda).when(builder).build();
        doReturn(List.of(guild)).when(jda).getGuilds();
        doReturn(rest(SelfUser.class, null)).when(jda).getSelfUser();
        doReturn(dm).when(dms).sendMessage(any(CharSequence.class));
        try (MockedStatic<JDABuilder> jdaBuilder = mockStatic(JDABuilder.class)) {
            jdaBuilder.when(() -> JDABuilder.createLight("test token")).thenReturn(builder);
            bot.start();
        }
        verify(builder).addEventListeners(bot);
    }

    private AccountRepository repo() {
        return plugin.getAccountRepository();
    }

    private String lang(String key, Object... args) {
        return plugin.getBellConfig().lang().get(key, args);
    }

    /** A Discord user (found by the bot's retrieveUserById) whose DM channel opens or fails. */
    private User user(String id, String name, boolean dmFails) {
        User u = rest(User.class, null);
        doReturn(id).when(u).getId();
        doReturn(name).when(u).getName();
        doReturn(name).when(u).getEffectiveName();
        doReturn(rest(CacheRestAction.class, dmFails ? new IllegalStateException("DMs closed") : dms))
                .when(u).openPrivateChannel();
        doReturn(rest(CacheRestAction.class, u)).when(jda).retrieveUserById(id);
        return u;
    }

    /** Runs a slash command on the guild; returns the replies sent through its hook. */
    private List<String> slash(String command, String option, String value, User user) {
        SlashCommandInteractionEvent e = rest(SlashCommandInteractionEvent.class, null);
        OptionMapping o = rest(OptionMapping.class, null);
        InteractionHook hook = rest(InteractionHook.class, null);
        doReturn(value).when(o).getAsString();
        doReturn(command).when(e).getName();
        doReturn(o).when(e).getOption(option);
        doReturn(user).when(e).getUser();
        doReturn(hook).when(e).getHook();
        doReturn(guild).when(e).getGuild();
        doReturn(member).when(e).getMember();
        bot.onSlashCommandInteraction(e);
        ArgumentCaptor<String> replies = ArgumentCaptor.forClass(String.class);
        verify(hook, atLeast(0)).sendMessage(replies.capture());
        return replies.getAllValues();
    }

    /** /rejestracja that succeeds; returns the password from the DM. */
    private String register(String nick, User user) {
        assertEquals(List.of(lang("discord.regReply")), slash("rejestracja", "nick", nick, user));
        ArgumentCaptor<CharSequence> sent = ArgumentCaptor.forClass(CharSequence.class);
        verify(dms, atLeastOnce()).sendMessage(sent.capture());
        String[] around = lang("discord.regDm", "nick", nick, "password", "\0").split("\0");
        String text = sent.getValue().toString();
        assertTrue(text.startsWith(around[0]) && text.endsWith(around[1]), text);
        return text.substring(around[0].length(), text.length() - around[1].length());
    }

    /** Adds nick with /bellgate add; returns its password. */
    private String add(String nick) throws Exception {
        String line = host.run("console bellgate add " + nick).get(0);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Custom ids of the buttons on the last login-confirmation DM. */
    private List<String> buttons() {
        ArgumentCaptor<MessageTopLevelComponent> rows = ArgumentCaptor.forClass(MessageTopLevelComponent.class);
        verify(dm, atLeastOnce()).setComponents(rows.capture());
        return ((ActionRow) rows.getValue()).getButtons().stream().map(Button::getCustomId).toList();
    }

    /** Presses a button; the DM must become editedText with its buttons removed. */
    private List<String> press(String buttonId, String editedText) throws Exception {
        ButtonInteractionEvent e = rest(ButtonInteractionEvent.class, null);
        InteractionHook hook = rest(InteractionHook.class, null);
        WebhookMessageEditAction<?> edit = rest(WebhookMessageEditAction.class, null);
        doReturn(buttonId).when(e).getComponentId();
        doReturn(rest(User.class, null)).when(e).getUser();
        doReturn(hook).when(e).getHook();
        doReturn(edit).when(hook).editOriginal(editedText);
        bot.onButtonInteraction(e);
        verify(edit).setComponents();
        return host.run("");
    }

    @Test
    void rejestracja() throws Exception {
        start("discord.registeredRoleId=42");
        Role registered = rest(Role.class, null);
        doReturn(registered).when(guild).getRoleById("42");
        String password = register("Ann_01", user("1", "Ann", false));
        BellAccount acc = repo().findByNick("Ann_01").orElseThrow();
        assertEquals(List.of(AccountStatus.ACTIVE, "1", "Ann"),
                List.of(acc.getStatus(), acc.getDiscordId(), acc.getDiscordName()));
        assertTrue(plugin.getPasswordHasher().verify(password, acc.getPassHash()));

        assertEquals(List.of(lang("discord.nickTaken", "nick", "ann_01")),
                slash("rejestracja", "nick", "ann_01", user("2", "Bob", false)));
        assertEquals(List.of(lang("discord.alreadyRegistered", "nick", "Ann_01")),
                slash("rejestracja", "nick", "Other", user("1", "Ann", false)));
        assertEquals(List.of(lang("discord.invalidNick")), slash("rejestracja", "nick", "a-b", user("2", "Bob", false)));
        repo().addBlacklist("Cheater", "3", "test");
        assertEquals(List.of(lang("discord.banned")), slash("rejestracja", "nick", "Cid", user("3", "Cid", false)));
        assertEquals(List.of(lang("discord.regDmFailed")), slash("rejestracja", "nick", "Dan", user("4", "Dan", true)));
        assertTrue(repo().exists("Dan"));
        verify(guild, times(1)).addRoleToMember(member, registered); // none for Dan, who got no DM
    }

    @Test
    void polaczOnDiscord() throws Exception {
        start();
        String password = add("Steve");
        host.run("join Steve");
        host.run("cmd Steve login " + password);
        String first = host.run("cmd Steve polacz").get(0);
        String second = host.run("cmd Steve polacz").get(0);
        first = first.substring(first.length() - 6);
        second = second.substring(second.length() - 6);
        register("Ann_01", user("1", "Ann", false));

        assertEquals(List.of(lang("discord.linkInvalid")), slash("polacz", "kod", "ZZZZZZ", user("2", "Bob", false)));
        assertEquals(List.of(lang("discord.linkDiscordTaken")), slash("polacz", "kod", first, user("1", "Ann", false)));
        assertEquals(List.of(lang("discord.linkSuccess", "nick", "Steve")),
                slash("polacz", "kod", first.toLowerCase(), user("2", "Bob", false)));
        BellAccount acc = repo().findByNick("Steve").orElseThrow();
        assertEquals(List.of(AccountStatus.ACTIVE, "2", "Bob"),
                List.of(acc.getStatus(), acc.getDiscordId(), acc.getDiscordName()));
        assertEquals(List.of(lang("discord.linkAlreadyLinked")), slash("polacz", "kod", second, user("3", "Cid", false)));
    }

    @Test
    void loginConfirmationButtons() throws Exception {
        start("security.autoBlockIpOnDiscordDeny=true");
        register("Ann_01", user("1", "Ann", false));
        host.run("join Ann_01 10.0.0.5");
        verify(dms).sendMessage(lang("discord.confirmText", "nick", "Ann_01", "ip", "10.0.0.5"));
        assertEquals(List.of("[msg Ann_01] [BellGate] Login confirmed on Discord."),
                press(buttons().get(0), lang("discord.confirmApprovedMsg")));
        assertEquals(List.of("[move Ann_01] ok"), host.run("move Ann_01"));
        assertTrue(repo().isTrustedIp(repo().findByNick("Ann_01").orElseThrow().getId(), "10.0.0.5"));

        host.run("quit Ann_01");
        host.run("join Ann_01 10.0.0.6");
        assertEquals("[kick Ann_01] The login was denied on Discord.",
                press(buttons().get(1), lang("discord.confirmDeniedMsg")).get(0));
        assertTrue(plugin.getSecurityRepository().isIpBlacklisted("10.0.0.6"));
    }

    @Test
    void vipRoleFollowsGrantAndRevoke() throws Exception {
        start("vip.discordRoleId=55");
        register("Ann_01", user("1", "Ann", false));
        Role vip = rest(Role.class, null);
        doReturn(vip).when(guild).getRoleById("55");
        doReturn(rest(CacheRestAction.class, member)).when(guild).retrieveMemberById("1");
        host.run("console bellgate vip Ann_01 30");
        verify(guild).addRoleToMember(member, vip);
        verify(guild, never()).removeRoleFromMember(member, vip);
        host.run("console bellgate unvip Ann_01");
        verify(guild).removeRoleFromMember(member, vip);
    }

    @Test
    void polaczInGame() throws Exception {
        start();
        String password = add("Steve");
        host.run("join Steve");
        assertEquals(List.of("[msg Steve] [BellGate] Log in with /login <password>"), host.run("cmd Steve polacz"));
        host.run("cmd Steve login " + password);
        List<String> out = host.run("cmd Steve polacz");
        String code = out.get(0).substring(out.get(0).length() - 6);
        assertTrue(code.matches("[A-HJ-NP-Z2-9]{6}"), code);
        assertEquals(List.of("[msg Steve] [BellGate] Your link code: " + code,
                "[msg Steve] [BellGate] On our Discord, type /polacz " + code,
                "[msg Steve] [BellGate] The code is valid for 5 minutes."), out);
        slash("polacz", "kod", code, user("1", "Ann", false));
        assertEquals(List.of("[msg Steve] [BellGate] Your account is already linked to Discord."),
                host.run("cmd Steve polacz"));
    }
}
