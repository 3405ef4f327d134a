/*
 * Holds one blocked IP address from bell_ip_blacklist, with the reason, a source label and an
 * optional related nick, plus its creation time in epoch milliseconds.
 */
package pl.evtara.bellgate.model;

/** Zablokowane IP (bell_ip_blacklist). */
public class IpBanEntry {

    private String ip;
    private String reason;
    private String source;
    private String relatedNick;
    private long createdAt;

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public String getRelatedNick() { return relatedNick; }
    public void setRelatedNick(String relatedNick) { this.relatedNick = relatedNick; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
