// Stand-in for the Paper API (org.bukkit.command.TabCompleter).
package org.bukkit.command;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface TabCompleter {

    List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                               @NotNull String[] args);
}
