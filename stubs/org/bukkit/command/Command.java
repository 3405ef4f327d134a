// Stand-in for the Paper API (org.bukkit.command.Command).
package org.bukkit.command;

public abstract class Command {

    private final String name;
    private final String usage;
    private String permission;

    /**
     * Takes only a name and a usage here, whereas Bukkit's Command also offers a constructor with
     * a description and aliases.
     */
    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
