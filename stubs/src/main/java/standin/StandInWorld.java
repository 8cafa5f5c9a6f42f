// Stand-in for the Paper server, not part of the plug-in: a world over flat ground, with the blocks and entities placed in it.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class StandInWorld implements World {

    // The ground is grass up to this height, air above it
    public static final int GROUND = 64;

    final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, StandInBlock> blocks = new HashMap<>();
    private final String name;

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0, GROUND + 1, 0);
    }

    @Override
    public int getMinHeight() {
        // Fixed at -64, like the scan from 319 below, where Bukkit reports each world's own height
        // limits.
        return -64;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int y = 319;
        while (y > getMinHeight() && typeAt(x, y, z).isAir()) {
            y--;
        }
        return y;
    }

    private Material typeAt(int x, int y, int z) {
        StandInBlock block = blocks.get(List.of(x, y, z));
        return block != null ? block.getType() : y <= GROUND ? Material.GRASS_BLOCK : Material.AIR;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), position -> new StandInBlock(this, x, y, z, typeAt(x, y, z)));
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // Every entity type spawns an armour stand here; Bukkit spawns the type requested.
        StandInArmorStand stand = new StandInArmorStand(location.clone());
        entities.add(stand);
        return stand;
    }
}
