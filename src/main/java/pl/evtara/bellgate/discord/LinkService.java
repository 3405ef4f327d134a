package pl.evtara.bellgate.discord;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import pl.evtara.bellgate.model.BellAccount;
import pl.evtara.bellgate.store.AccountRepository;

/**
 * Polaczenie istniejacego konta MC (rejestracja w grze) z Discordem.
 * Komenda w grze generuje jednorazowy 6-znakowy kod o ograniczonym czasie waznosci;
 * uzytkownik wpisuje /polacz <KOD> na Discordzie, co przypisuje konto do jego ID.
 */
public class LinkService {

    public enum Status { SUCCESS, INVALID, DISCORD_TAKEN, ALREADY_LINKED, ERROR }

    public record Result(Status status, String nick) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * There are 32 symbols, giving 32^6 = 1,073,741,824 possible codes.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // bez 0/O/1/I
    private static final int CODE_LENGTH = 6;

    private record Pending(int accountId, String nickLower, long expiry) {}

    private final AccountRepository repo;
    private final long ttlMillis;
    private final Map<String, Pending> codes = new ConcurrentHashMap<>();

    /**
     * Konstruktor - repozytorium kont i czas waznosci kodu w minutach.
     */
    public LinkService(AccountRepository repo, int ttlMinutes) {
        this.repo = repo;
        // The long literal keeps the product from overflowing int. For example, 10 minutes gives
        // 600,000 ms.
        this.ttlMillis = ttlMinutes * 60_000L;
    }

    /** Generuje i zapamietuje kod dla konta (wygasa po ttl). */
    public String generateCode(BellAccount account) {
        purge();
        String code = randomCode();
        // Earlier codes for the same account stay valid until they expire or are used.
        codes.put(code, new Pending(account.getId(), account.getNickLower(),
                System.currentTimeMillis() + ttlMillis));
        return code;
    }

    /** Konsumuje kod i przypina konto do Discord ID. Konto musi byc jeszcze niepolaczone. */
    public Result consume(String rawCode, String discordId, String discordName) {
        purge();
        if (rawCode == null) return new Result(Status.INVALID, null);
        // Matching ignores case and surrounding spaces, since the alphabet is uppercase only.
        String code = rawCode.trim().toUpperCase();
        Pending p = codes.get(code);
        if (p == null || p.expiry < System.currentTimeMillis()) {
            return new Result(Status.INVALID, null);
        }
        // The code is kept here and on a failed link, so the user can retry until it expires.
        if (repo.findByDiscord(discordId).isPresent()) {
            return new Result(Status.DISCORD_TAKEN, null);
        }
        Optional<BellAccount> accOpt = repo.findByNick(p.nickLower);
        if (accOpt.isEmpty()) {
            codes.remove(code);
            return new Result(Status.ERROR, null);
        }
        var acc = accOpt.get();
        if (acc.isDiscordLinked()) {
            codes.remove(code);
            return new Result(Status.ALREADY_LINKED, acc.getMcNick());
        }
        try {
            repo.linkDiscord(acc.getId(), discordId, discordName);
        } catch (RuntimeException ex) {
            return new Result(Status.ERROR, null);
        }
        codes.remove(code);
        return new Result(Status.SUCCESS, acc.getMcNick());
    }

    private String randomCode() {
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        String code = sb.toString();
        // On a clash with a live code, a fresh one is drawn.
        return codes.containsKey(code) ? randomCode() : code;
    }

    private void purge() {
        long now = System.currentTimeMillis();
        // There is no timer. Expired codes are dropped only when generateCode or consume runs.
        codes.entrySet().removeIf(e -> e.getValue().expiry < now);
    }
}
