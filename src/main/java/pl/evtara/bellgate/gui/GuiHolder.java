package pl.evtara.bellgate.gui;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Holder ekwipunku GUI BellGate. Oznacza, do którego widoku należy otwarty
 * inventory i niesie kontekst nawigacji (strona listy, nick celu).
 */
public class GuiHolder implements InventoryHolder {

    public enum Type {
        LIST, ACTION, BLACKLIST, IP_BANS, LOGIN_LOG
    }

    private final Type type;
    private final int page;
    private final String targetNick;
    /**
     * Klucze wierszy bieżącej strony w tej samej kolejności co sloty GUI:
     * dla LIST/BLACKLIST nicki graczy, dla IP_BANS zbanowane adresy IP, dla
     * LOGIN_LOG pary "IP;nick".
     */
    private final List<String> pageKeys;

    private Inventory inventory;

    /**
     * pageKeys is stored by reference, not copied. AdminGui fills it after construction. It is
     * null for ACTION views.
     */
    public GuiHolder(Type type, int page, String targetNick, List<String> pageKeys) {
        this.type = type;
        this.page = page;
        this.targetNick = targetNick;
        this.pageKeys = pageKeys;
    }

    public Type getType() {
        return type;
    }

    public int getPage() {
        return page;
    }

    public String getTargetNick() {
        return targetNick;
    }

    public List<String> getPageKeys() {
        return pageKeys;
    }

    /** Alias getPageKeys(). */
    public List<String> getPageNicks() {
        return pageKeys;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Returns null until setInventory has been called.
     */
    @Override
    @NotNull
    public Inventory getInventory() {
        return inventory;
    }
}
