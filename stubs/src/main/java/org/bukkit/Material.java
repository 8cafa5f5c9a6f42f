// Stand-in for the Paper API.
package org.bukkit;

/**
 * Paper defines many more materials.
 */
public enum Material {
    AIR, GRASS_BLOCK, WATER, LAVA, CHEST, ARROW, COOKED_BEEF, ENCHANTED_BOOK, ENDER_PEARL, EXPERIENCE_BOTTLE, GOLDEN_APPLE, IRON_INGOT,
    LEATHER, VILLAGER_SPAWN_EGG;

    public boolean isAir() {
        return this == AIR;
    }
}
