// Stand-in for the Paper API.
package org.bukkit.enchantments;

public enum Enchantment {
    MENDING, PROTECTION, SHARPNESS, UNBREAKING
}
