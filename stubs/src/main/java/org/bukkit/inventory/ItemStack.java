// Stand-in for the Paper API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Has no equals or hashCode, so stacks compare by identity, unlike Bukkit's. Every stack gets
 * enchantment-storage meta here, which in Bukkit only enchanted books have.
 */
public class ItemStack {

    private final Material type;
    private final int amount;
    private Map<Enchantment, Integer> storedEnchants = Map.of();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    // A copy, as on the server: changes reach the item through setItemMeta
    public ItemMeta getItemMeta() {
        Map<Enchantment, Integer> stored = new HashMap<>(storedEnchants);
        return new EnchantmentStorageMeta() {
            @Override
            public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
                return !Integer.valueOf(level).equals(stored.put(enchantment, level));
            }

            @Override
            public Map<Enchantment, Integer> getStoredEnchants() {
                return stored;
            }
        };
    }

    public boolean setItemMeta(ItemMeta meta) {
        storedEnchants = Map.copyOf(((EnchantmentStorageMeta) meta).getStoredEnchants());
        return true;
    }
}
