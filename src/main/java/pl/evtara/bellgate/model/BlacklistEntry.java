/*
 * Holds one row of bell_blacklist: the banned nick stored in lower case as its key, the Discord ID
 * it was tied to, and a reason. createdAt is in epoch milliseconds.
 */
package pl.evtara.bellgate.model;

/** Wpis blacklisty (bell_blacklist): zbanowany nick i jego Discord ID. */
public class BlacklistEntry {

    private String nickLower;
    private String discordId;
    private String reason;
    private long createdAt;

    public String getNickLower() { return nickLower; }
    public void setNickLower(String nickLower) { this.nickLower = nickLower; }

    public String getDiscordId() { return discordId; }
    public void setDiscordId(String discordId) { this.discordId = discordId; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
