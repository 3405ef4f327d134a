package pl.evtara.bellgate.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** UUID-y graczy. */
public final class UuidUtil {

    private UuidUtil() {}

    /** UUID, ktory serwer w trybie offline nadaje temu nickowi (wielkosc liter ma znaczenie). */
    public static UUID offlineUuid(String nick) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
    }
}
