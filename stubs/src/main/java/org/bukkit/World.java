// Stand-in for the Paper API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Paper's World declares far more methods than these.
 */
public interface World {

    String getName();

    Location getSpawnLocation();

    int getMinHeight();

    int getHighestBlockYAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    Entity spawnEntity(Location location, EntityType type);

    // Looks: they do nothing here
    default void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }
}
