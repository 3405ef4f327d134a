/*
 * Mutable holder for one row of bell_accounts. AccountRepository.map fills it from a query, and
 * the command and import paths fill it by setters before insert. Fields start at 0 or null.
 * isDiscordLinked and isVipActive are derived from the stored discordId and vipUntil.
 */
package pl.evtara.bellgate.model;

import java.util.UUID;

/** Konto gracza (wiersz bell_accounts). Czasy w epoch ms, 0 = brak. */
public class BellAccount {

    /**
     * Stays 0 on objects built in code, because insert does not write the generated id back.
     */
    private int id;
    private String mcNick;
    /**
     * Filled only when read from the database. insert ignores this field and lowers mcNick itself.
     */
    private String nickLower;
    private String discordId;
    private String discordName;
    private UUID offlineUuid;
    private UUID premiumUuid;
    private String passHash;
    private AccountStatus status;
    private String regIp;
    private long registeredAt;
    private long lastLogin;
    /**
     * Epoch milliseconds; 0 means no VIP.
     */
    private long vipUntil;
    private int vipTokens;

    /**
     * A null, empty or whitespace-only ID counts as not linked.
     */
    public boolean isDiscordLinked() {
        return discordId != null && !discordId.isBlank();
    }

    /**
     * Checked against the clock on every call. When vipUntil equals now it is already inactive,
     * the same boundary findExpiredVips uses with <= now. A value of 0 is never active.
     */
    public boolean isVipActive() {
        return vipUntil > System.currentTimeMillis();
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getMcNick() { return mcNick; }
    public void setMcNick(String mcNick) { this.mcNick = mcNick; }

    public String getNickLower() { return nickLower; }
    public void setNickLower(String nickLower) { this.nickLower = nickLower; }

    public String getDiscordId() { return discordId; }
    public void setDiscordId(String discordId) { this.discordId = discordId; }

    public String getDiscordName() { return discordName; }
    public void setDiscordName(String discordName) { this.discordName = discordName; }

    public UUID getOfflineUuid() { return offlineUuid; }
    public void setOfflineUuid(UUID offlineUuid) { this.offlineUuid = offlineUuid; }

    public UUID getPremiumUuid() { return premiumUuid; }
    public void setPremiumUuid(UUID premiumUuid) { this.premiumUuid = premiumUuid; }

    public String getPassHash() { return passHash; }
    public void setPassHash(String passHash) { this.passHash = passHash; }

    public AccountStatus getStatus() { return status; }
    public void setStatus(AccountStatus status) { this.status = status; }

    public String getRegIp() { return regIp; }
    public void setRegIp(String regIp) { this.regIp = regIp; }

    public long getRegisteredAt() { return registeredAt; }
    public void setRegisteredAt(long registeredAt) { this.registeredAt = registeredAt; }

    public long getLastLogin() { return lastLogin; }
    public void setLastLogin(long lastLogin) { this.lastLogin = lastLogin; }

    public long getVipUntil() { return vipUntil; }
    public void setVipUntil(long vipUntil) { this.vipUntil = vipUntil; }

    public int getVipTokens() { return vipTokens; }
    public void setVipTokens(int vipTokens) { this.vipTokens = vipTokens; }
}
