/*
 * Holds one row of bell_login_log. event is a raw code such as "IP_BANNED" or "ACCOUNT_IN_USE",
 * and LangManager.logEventLabel turns it into text through the key gui.logEvent.<event>.
 */
package pl.evtara.bellgate.model;

/** Wpis logu logowan (bell_login_log). nick to zapisany nick_lower. */
public class LoginLogEntry {

    private long id;
    private String nick;
    private String ip;
    private String event;
    private long createdAt;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getNick() { return nick; }
    public void setNick(String nick) { this.nick = nick; }

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }

    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
