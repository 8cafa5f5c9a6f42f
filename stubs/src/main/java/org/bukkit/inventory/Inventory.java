// Stand-in for the Paper API.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Paper's Inventory declares many more methods.
 */
public interface Inventory {

    void clear();

    boolean isEmpty();

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    InventoryHolder getHolder();
}
