// Stand-in for the Paper API (org.bukkit.command.Command).
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private final String usage;
    private final List<String> aliases;
    private String permission;

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.aliases = aliases;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public List<String> getAliases() { return aliases; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
