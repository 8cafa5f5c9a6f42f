// Stand-in for the Paper API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Paper gets the custom name through Nameable.
 */
public interface Chest extends BlockState, InventoryHolder {

    String getCustomName();

    void setCustomName(String name);

    Inventory getBlockInventory();
}
