// Stand-in for the Paper API (org.bukkit.event.player.AsyncPlayerPreLoginEvent).
package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }

    public InetAddress getAddress() { return address; }

    public Result getLoginResult() { return result; }

    public Component kickMessage() { return message; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }
}
