// Stand-in for the Paper API (org.bukkit.Material): the constants the GUI uses.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, EMERALD, LIME_DYE, MAP, NAME_TAG, NETHER_STAR, PAPER, RED_DYE,
    REDSTONE_BLOCK, WITHER_SKELETON_SKULL, WRITABLE_BOOK
}
