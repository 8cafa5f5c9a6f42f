// Stand-in for the Paper server, not part of the plug-in: a block of a StandInWorld, with a chest's name and inventory.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

// A block that is no chest is its own state
final class StandInBlock implements Block, BlockState {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type;
    private String customName;
    private Inventory inventory;

    StandInBlock(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        this.type = type;
        customName = null;
        inventory = type == Material.CHEST ? new ChestInventory() : null;
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public BlockState getState() {
        // A block that is not a chest returns itself, so changes to it are live, unlike Bukkit,
        // whose states are snapshots until update.
        return type == Material.CHEST ? new ChestState() : this;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getBlock() {
        return this;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }

    // A copy of the chest's name, that reaches the block on update
    private final class ChestState implements Chest {

        private String name = customName;

        @Override
        public Block getBlock() {
            return StandInBlock.this;
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            // Ignores force: in Bukkit, update with force set restores the chest type instead of
            // failing.
            if (type != Material.CHEST) {
                return false;
            }
            customName = name;
            return true;
        }

        @Override
        public String getCustomName() {
            return name;
        }

        @Override
        public void setCustomName(String name) {
            this.name = name;
        }

        @Override
        public Inventory getBlockInventory() {
            return inventory;
        }
    }

    private final class ChestInventory implements Inventory {

        private final ItemStack[] contents = new ItemStack[27];

        @Override
        public void clear() {
            Arrays.fill(contents, null);
        }

        @Override
        public boolean isEmpty() {
            return Arrays.stream(contents).allMatch(Objects::isNull);
        }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            // Each item takes the first empty slot whole, without merging into matching stacks or
            // splitting beyond the stack size as Bukkit does.
            for (int i = 0; i < items.length; i++) {
                int slot = Arrays.asList(contents).indexOf(null);
                if (slot < 0) {
                    left.put(i, items[i]);
                } else {
                    contents[slot] = items[i];
                }
            }
            return left;
        }

        @Override
        public ItemStack[] getContents() {
            return contents.clone();
        }

        @Override
        public InventoryHolder getHolder() {
            return new ChestState();
        }
    }
}
