// Stand-in for the Paper API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Paper's Block declares many more methods.
 */
public interface Block {

    Material getType();

    void setType(Material type);

    Block getRelative(int modX, int modY, int modZ);

    BlockState getState();

    Location getLocation();
}
