// Stand-in for the Paper API.
package org.bukkit.inventory;

public interface EntityEquipment {

    void setHelmet(ItemStack helmet);
}
