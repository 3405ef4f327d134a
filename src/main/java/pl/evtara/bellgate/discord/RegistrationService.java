package pl.evtara.bellgate.discord;

import java.util.Optional;

import pl.evtara.bellgate.auth.PasswordHasher;
import pl.evtara.bellgate.model.AccountStatus;
import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;
import pl.evtara.bellgate.util.UuidUtil;

/**
 * Rejestracja konta - wyzwalana komenda Discord /rejestracja.
 * Waliduje nick, odrzuca zbanowane konta Discord, blokuje duplikaty
 * (nick + konto Discord juz zarejestrowane), generuje losowe haslo,
 * haszuje je i zapisuje konto jako AKTYWNE.
 * Haslo jest zwracane tylko w wyniku, do wyslania w prywatnej wiadomosci Discord.
 */
public class RegistrationService {

    public enum Status { SUCCESS, NICK_TAKEN, ALREADY_REGISTERED, INVALID_NICK, BANNED, ERROR }

    /**
     * password is set only on SUCCESS, and error only on ERROR. nick is null for every status
     * except SUCCESS and ALREADY_REGISTERED.
     */
    public record Result(Status status, String nick, String password, String error) {
        static Result success(String nick, String password) {
            return new Result(Status.SUCCESS, nick, password, null);
        }

        static Result nickTaken() {
            return new Result(Status.NICK_TAKEN, null, null, null);
        }

        static Result alreadyRegistered(String nick) {
            return new Result(Status.ALREADY_REGISTERED, nick, null, null);
        }

        static Result invalidNick() {
            return new Result(Status.INVALID_NICK, null, null, null);
        }

        static Result error(String error) {
            return new Result(Status.ERROR, null, null, error);
        }
    }

    private final AccountRepository repo;
    private final PasswordHasher hasher;
    private final int passwordLength;

    /**
     * Konstruktor - wstrzykuje wszystkie niezbedne uslugi.
     */
    public RegistrationService(AccountRepository repo, PasswordHasher hasher, int passwordLength) {
        this.repo = repo;
        this.hasher = hasher;
        this.passwordLength = passwordLength;
    }

    /**
     * Waliduje dane i tworzy konto offline z losowym haslem.
     * @param discordId id uzytkownika Discord
     * @param discordName przyjazna nazwa Discord
     * @param rawNick wpisany nick
     * @return wynik z haslem przy sukcesie
     */
    public Result register(String discordId, String discordName, String rawNick) {
        // Only surrounding whitespace is trimmed. Letter case is kept, and it is stored as typed.
        String nick = rawNick == null ? "" : rawNick.trim();

        // Nick validity is checked before the ban check, so a banned user typing a malformed nick
        // sees INVALID_NICK.
        if (!isValidNick(nick)) {
            return Result.invalidNick();
        }
        if (repo.isBlacklistedDiscord(discordId)) {
            return new Result(Status.BANNED, null, null, null);
        }
        // Konto Discord juz przypiete - nie wolno zakladac drugiego w MC
        Optional<BellAccount> existing = repo.findByDiscord(discordId);
        // One Discord ID may own only one account. The existing nick is reported back.
        if (existing.isPresent()) {
            return Result.alreadyRegistered(existing.get().getMcNick());
        }
        // Nick juz zajety
        if (repo.exists(nick)) {
            return Result.nickTaken();
        }

        String password = hasher.randomPassword(passwordLength);
        BellAccount acc = new BellAccount();
        acc.setMcNick(nick);
        // The offline UUID is derived from the nick exactly as typed, so letter case changes it.
        acc.setOfflineUuid(UuidUtil.offlineUuid(nick));
        acc.setPassHash(hasher.hash(password));
        acc.setDiscordId(discordId);
        acc.setDiscordName(discordName);
        acc.setStatus(AccountStatus.ACTIVE);
        acc.setRegisteredAt(System.currentTimeMillis());

        try {
            repo.insert(acc);
        } catch (RuntimeException ex) {
            // ERROR carries the exception message. No password is returned, and the account was
            // not created here.
            return Result.error(ex.getMessage());
        }
        return Result.success(nick, password);
    }

    /**
     * Walidacja - litery, cyfry i podkreslnik, od 3 do 16 znakow.
     */
    private boolean isValidNick(String nick) {
        // The pattern must match the whole string. For example, "ab" and "a-b" fail, while
        // "Steve_01" passes.
        return nick.matches("[A-Za-z0-9_]{3,16}");
    }
}
