// Stand-in for the Paper API (org.bukkit.event.player.PlayerMoveEvent); no worlds here, so the
// host says whether the move reaches another block.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private final boolean changedBlock;
    private boolean cancelled;

    public PlayerMoveEvent(Player who, boolean changedBlock) {
        super(who);
        this.changedBlock = changedBlock;
    }

    public boolean hasChangedBlock() { return changedBlock; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
