// Stand-in for the Paper API (org.bukkit.entity.Player); the host's standin.StandInPlayer implements it.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends HumanEntity {

    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean isOnline();

    void kick(Component message);
}
