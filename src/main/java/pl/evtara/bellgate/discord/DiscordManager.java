/*
 * Runs the Discord bot that connects players to the Minecraft server's account services. start
 * logs in, blocks until ready and registers the /rejestracja and /polacz slash commands on each
 * guild; the ready and join handlers register them again for guilds that appear later. Slash
 * commands are deferred, handed to the registration or link service, and answered through the
 * interaction hook based on the returned status. Login confirmation sends a DM whose two buttons
 * embed a token, which onButtonInteraction passes back to the confirmation service. VIP role
 * changes and confirmation DMs need start to have set the JDA client, and they do nothing or
 * report failure before that.
 */
package pl.evtara.bellgate.discord;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.guild.GuildJoinEvent;
import net.dv8tion.jda.api.events.guild.GuildReadyEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

import pl.evtara.bellgate.BellConfig;
import pl.evtara.bellgate.auth.LoginConfirmService;
import pl.evtara.bellgate.config.LangManager;

/**
 * Bot Discord z komenda /rejestracja, /polacz oraz przyciskami potwierdzenia logowania.
 */
public class DiscordManager extends ListenerAdapter {

    private final Plugin plugin;
    private final BellConfig cfg;
    private final RegistrationService registration;
    private final LinkService linkService;
    private final LoginConfirmService confirmService;
    /**
     * Null until start completes; shutdown, modifyVipRole and sendLoginConfirmation check for
     * this.
     */
    private JDA jda;

    /**
     * Konstruktor - wstrzykuje wszystkie niezbedne uslugi.
     */
    public DiscordManager(Plugin plugin, BellConfig cfg, RegistrationService registration,
                          LinkService linkService, LoginConfirmService confirmService) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.registration = registration;
        this.linkService = linkService;
        this.confirmService = confirmService;
    }

    /**
     * Uruchamia bota JDA (blokujaco czeka na gotowosc) i rejestruje komendy na kazdym serwerze.
     */
    public void start() throws InterruptedException {
        // createLight keeps minimal caches; awaitReady blocks the calling thread until the
        // connection is ready, so the guild list below is complete.
        this.jda = JDABuilder.createLight(cfg.discordToken())
                .addEventListeners(this)
                .build()
                .awaitReady();
        // onGuildReady also fires for these guilds; because updateCommands replaces a guild's
        // whole command list, registering twice ends with the same two commands.
        for (Guild guild : jda.getGuilds()) {
            registerCommands(guild);
        }
        plugin.getLogger().info("[Discord] Bot zalogowany jako " + jda.getSelfUser().getName()
                + " na " + jda.getGuilds().size() + " serwerze(-ach). Komenda /rejestracja gotowa.");
    }

    /**
     * Rejestruje komendy /rejestracja i /polacz na danym serwerze.
     */
    private void registerCommands(Guild guild) {
        // Replaces every command the bot has on this guild with exactly these two; sending is
        // asynchronous and the result is not checked.
        guild.updateCommands()
                .addCommands(
                        Commands.slash("rejestracja", "Register on the Minecraft server")
                                .addOption(OptionType.STRING, "nick", "Your in-game nick (Java)", true),
                        Commands.slash("polacz", "Link your existing MC account to Discord")
                                .addOption(OptionType.STRING, "kod", "Code from the game (command /polacz)", true)
                ).queue();
    }

    /**
     * Obsluga zdarzenia onGuildReady.
     */
    @Override
    public void onGuildReady(@NotNull GuildReadyEvent event) {
        registerCommands(event.getGuild());
    }

    /**
     * Obsluga zdarzenia onGuildJoin.
     */
    @Override
    public void onGuildJoin(@NotNull GuildJoinEvent event) {
        registerCommands(event.getGuild());
    }

    /**
     * Skrocony dostep do systemu lokalizacji.
     */
    private LangManager lang() { return cfg.lang(); }

    /**
     * Zatrzymuje bota JDA przy wylaczaniu pluginu.
     */
    public void shutdown() {
        if (jda != null) {
            // shutdownNow drops queued requests instead of waiting for them.
            jda.shutdownNow();
        }
    }

    /**
     * Nadaje role VIP na Discordzie (jesli podano Discord ID i skonfigurowano role).
     */
    public void addVipRole(String discordId) { modifyVipRole(discordId, true); }

    /**
     * Zabiera role VIP na Discordzie.
     */
    public void removeVipRole(String discordId) { modifyVipRole(discordId, false); }

    /**
     * Dodaje lub usuwa role VIP na pierwszym serwerze bota, ktory ma te role.
     */
    private void modifyVipRole(String discordId, boolean add) {
        String roleId = cfg.vipDiscordRoleId();
        // "0" is treated as an unset role; without a client or a Discord id there is no one to
        // change.
        if (jda == null || roleId == null || roleId.equals("0") || discordId == null) return;
        for (Guild guild : jda.getGuilds()) {
            Role role = guild.getRoleById(roleId);
            if (role == null) continue;
            // Member lookup is asynchronous; a user who is not on this guild lands in the empty
            // failure handler, and no other guild is tried.
            guild.retrieveMemberById(discordId).queue(member -> {
                if (add) {
                    guild.addRoleToMember(member, role).queue(null,
                            err -> plugin.getLogger().warning("[VIP] Nie nadano roli Discord: " + err.getMessage()));
                } else {
                    guild.removeRoleFromMember(member, role).queue(null,
                            err -> plugin.getLogger().warning("[VIP] Nie zdjeto roli Discord: " + err.getMessage()));
                }
            }, err -> { /* uzytkownik nie na serwerze - ignoruj */ });
            // Only the first guild that owns the role is used, even if the member lookup there
            // fails later.
            break;
        }
    }

    /**
     * Kieruje komendy slash do odpowiednich handlerow.
     */
    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        switch (event.getName()) {
            case "rejestracja" -> handleRegister(event);
            case "polacz" -> handleLink(event);
            default -> { /* inne komendy ignorujemy */ }
        }
    }

    /**
     * Obsluga komendy /rejestracja.
     */
    private void handleRegister(SlashCommandInteractionEvent event) {
        // Deferring acknowledges the interaction before the synchronous registration work; every
        // answer must then go through the hook, as reply does.
        event.deferReply(true).queue(); // ephemeral - widoczne tylko dla uzytkownika
        // A missing option becomes "", which register trims and rejects as an invalid nick.
        String nick = event.getOption("nick") == null ? "" : event.getOption("nick").getAsString();
        String discordId = event.getUser().getId();

        RegistrationService.Result result = registration.register(discordId, event.getUser().getEffectiveName(), nick);
        plugin.getLogger().info("[Discord] /rejestracja od " + event.getUser().getName()
                + " (" + discordId + ") nick='" + nick + "' -> " + result.status());

        // One branch per RegistrationService status; a new status needs a branch here or the user
        // never gets an answer.
        switch (result.status()) {
            case SUCCESS -> handleSuccess(event, result);
            case NICK_TAKEN -> reply(event, lang().get("discord.nickTaken", "nick", nick));
            case ALREADY_REGISTERED -> reply(event, lang().get("discord.alreadyRegistered", "nick", result.nick()));
            case INVALID_NICK -> reply(event, lang().get("discord.invalidNick"));
            case BANNED -> reply(event, lang().get("discord.banned"));
            case ERROR -> reply(event, lang().get("discord.error"));
        }
    }

    /**
     * Obsluga komendy /polacz.
     */
    private void handleLink(SlashCommandInteractionEvent event) {
        event.deferReply(true).queue();
        // A missing code becomes "", which finds no pending entry and comes back as INVALID.
        String code = event.getOption("kod") == null ? "" : event.getOption("kod").getAsString();
        String discordId = event.getUser().getId();

        LinkService.Result result = linkService.consume(code, discordId, event.getUser().getEffectiveName());
        plugin.getLogger().info("[Discord] /polacz od " + event.getUser().getName()
                + " (" + discordId + ") -> " + result.status());

        // Each LinkService status maps to its own language key.
        switch (result.status()) {
            case SUCCESS -> reply(event, lang().get("discord.linkSuccess", "nick", result.nick()));
            case INVALID -> reply(event, lang().get("discord.linkInvalid"));
            case DISCORD_TAKEN -> reply(event, lang().get("discord.linkDiscordTaken"));
            case ALREADY_LINKED -> reply(event, lang().get("discord.linkAlreadyLinked"));
            case ERROR -> reply(event, lang().get("discord.error"));
        }
    }

    /**
     * Obsluga przyciskow potwierdzenia/odrzucenia logowania.
     */
    @Override
    public void onButtonInteraction(@NotNull ButtonInteractionEvent event) {
        String id = event.getComponentId();
        // Ids follow the form prefix:token, as built in sendLoginConfirmation; buttons with any
        // other id are left alone.
        boolean confirm = id.startsWith("bg_confirm:");
        boolean deny = id.startsWith("bg_deny:");
        if (!confirm && !deny) return;

        // Everything after the first colon is the token, e.g. "bg_deny:ab12" gives "ab12".
        String token = id.substring(id.indexOf(':') + 1);
        // deferEdit() potwierdza interakcje wczesnie, przed przetworzeniem decyzji.
        event.deferEdit().queue(ok -> {}, err ->
                plugin.getLogger().warning("[Login] deferEdit blad: " + err.getMessage()));

        // Logs the clicking user and the decision before it is resolved.
        plugin.getLogger().info("[Login] Przycisk Discord: " + event.getUser().getName()
                + " -> " + (confirm ? "POTWIERDZONO" : "ODRZUCONO"));
        try {
            // A failure in resolve is only logged, so the message below is still edited.
            confirmService.resolve(token, confirm);
        } catch (Exception ex) {
            plugin.getLogger().warning("[Login] Blad resolve: " + ex.getMessage());
        }

        // setComponents with no arguments strips the buttons, so the same DM cannot be answered
        // twice; the edit result is ignored.
        event.getHook()
                .editOriginal(confirm ? lang().get("discord.confirmApprovedMsg")
                        : lang().get("discord.confirmDeniedMsg"))
                .setComponents()
                .queue(s -> {}, f -> {});
    }

    /** Wysyla uzytkownikowi DM z przyciskami potwierdzajacymi logowanie. Przy braku DM wywoluje onFailure. */
    public void sendLoginConfirmation(String discordId, String token, String nick, String ip,
                                      Runnable onFailure) {
        // Without a client or Discord id the failure callback runs at once on the caller's thread;
        // otherwise it runs later on a JDA callback thread.
        if (jda == null || discordId == null) {
            onFailure.run();
            return;
        }
        // Fills the nick and IP into the localized confirmation text.
        String text = lang().get("discord.confirmText", "nick", nick, "ip", ip);
        // A lookup, channel-open or send failure each calls onFailure from its own handler; since
        // the chain stops at the first failure, only one of them runs per call.
        jda.retrieveUserById(discordId).queue(user ->
                user.openPrivateChannel().queue(channel ->
                        channel.sendMessage(text)
                                .setComponents(ActionRow.of(
                                        Button.success("bg_confirm:" + token, lang().get("discord.btnYes")),
                                        Button.danger("bg_deny:" + token, lang().get("discord.btnNo"))))
                                .queue(ok -> {}, err -> onFailure.run()),
                err -> onFailure.run()),
                err -> onFailure.run());
    }

    /**
     * Po udanej rejestracji wysyla haslo w DM, odpowiada na komende i nadaje role.
     */
    private void handleSuccess(SlashCommandInteractionEvent event, RegistrationService.Result result) {
        // The generated password is sent only in this DM text.
        String dm = lang().get("discord.regDm", "nick", result.nick(), "password", result.password());
        // flatMap sends only after the channel opens; the success reply and role grant happen only
        // after the DM is delivered, while a failed DM leaves the saved account without a role.
        event.getUser().openPrivateChannel()
                .flatMap(ch -> ch.sendMessage(dm))
                .queue(
                        ok -> {
                            reply(event, lang().get("discord.regReply"));
                            assignRole(event);
                        },
                        err -> reply(event, lang().get("discord.regDmFailed"))
                );
    }

    /**
     * Nadaje skonfigurowana role zarejestrowanemu uzytkownikowi.
     */
    private void assignRole(SlashCommandInteractionEvent event) {
        String roleId = cfg.discordRoleId();
        // No guild or member exists when the command comes from a DM, and "0" means no role is
        // configured.
        if (roleId == null || roleId.equals("0") || event.getGuild() == null || event.getMember() == null) {
            return;
        }
        Role role = event.getGuild().getRoleById(roleId);
        if (role != null) {
            // The grant is asynchronous; a failure is only logged.
            event.getGuild().addRoleToMember(event.getMember(), role).queue(
                    ok -> {},
                    err -> plugin.getLogger().warning("[Discord] Nie udalo sie nadac roli: " + err.getMessage())
            );
        }
    }

    /**
     * Wysyla ephemeral odpowiedz na odroczona komende.
     */
    private void reply(SlashCommandInteractionEvent event, String message) {
        // Uses the hook because the command was deferred in handleRegister or handleLink.
        event.getHook().sendMessage(message).setEphemeral(true).queue();
    }
}
