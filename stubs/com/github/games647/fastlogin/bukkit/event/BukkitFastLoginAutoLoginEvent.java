// Stand-in for FastLogin's com.github.games647.fastlogin.bukkit.event.BukkitFastLoginAutoLoginEvent
// (FastLogin can't be had): the event FastLoginHook loads by name; only getSession().getUsername().
package com.github.games647.fastlogin.bukkit.event;

import org.bukkit.event.Event;

public class BukkitFastLoginAutoLoginEvent extends Event {

    private final Session session;

    public BukkitFastLoginAutoLoginEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /** Stands in for FastLogin's LoginSession; public, so FastLoginHook's reflection can call it. */
    public static class Session {

        private final String username;

        public Session(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }
}
