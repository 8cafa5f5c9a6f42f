/*
 * Runs a repeating timer that picks a random open spot around the world spawn, announces its
 * coordinates to everyone, and lowers an invisible armor stand wearing a chest down to it, where a
 * named chest is placed and filled from a loot tier. Interval, radius, tier and world are kept in
 * the plugin config: setupConfig gives them defaults, and the admin /lootdrop command changes
 * them, restarting the timer when the interval changes. Each placed chest is tracked in
 * activeLootDrops by a world:x:y:z key. The event handlers use that set to lift other plugins'
 * cancellations of breaking, placing and interacting in a small cube around each chest, and they
 * drop the key once the chest is broken or emptied.
 */
package com.example.lootDrops;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

/**
 * One instance serves as the plugin, the command executor, the tab completer and the event
 * listener; onEnable registers this same object in all three roles.
 */
public final class LootDrops extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Checked by both onCommand and onTabComplete, so players without it get neither command
     * output nor suggestions.
     */
    private static final String ADMIN_PERMISSION = "lootdrops.admin";
    /**
     * Written to each placed chest and compared with getCustomName to recognise lootdrop chests,
     * so changing this value means chests named with the earlier value are no longer treated as
     * lootdrops.
     */
    private static final String LOOTDROP_CHEST_NAME = ChatColor.GOLD + "LootDrop";
    /**
     * Half-size of the cube around a chest, checked separately on each axis in
     * isNearActiveLootDrop; 4 gives a 9 by 9 by 9 block area.
     */
    private static final int LOOTDROP_ACCESS_RADIUS = 4;
    /**
     * Scoreboard tag put on every falling stand so cleanupStaleLootDropArmorStands can find stands
     * left over from an earlier run.
     */
    private static final String LOOTDROP_ARMOR_STAND_TAG = "lootdrop_falling_stand";

    /**
     * One shared Random drives placement angles and distances, tier picks, item rolls, shuffling
     * and book enchantments.
     */
    private final Random random = new Random();
    /**
     * Keys of chests that were placed and not yet broken or emptied; it lives only in memory, so
     * it starts empty after every restart.
     */
    private final Set<String> activeLootDrops = new HashSet<>();

    /**
     * Handle of the repeating spawn timer, kept so restartScheduler and onDisable can cancel it;
     * null until the first start.
     */
    private BukkitTask lootDropTask;

    @Override
    public void onEnable() {
        // Runs first so the interval keys exist before restartScheduler reads them.
        setupConfig();

        PluginCommand command = getCommand("lootdrop");
        // Without the command the method returns here, so listeners, stand cleanup and the timer
        // are all skipped and no drops ever spawn.
        if (command == null) {
            getLogger().severe("Command /lootdrop is not defined in paper-plugin.yml");
            return;
        }

        command.setExecutor(this);
        command.setTabCompleter(this);

        Bukkit.getPluginManager().registerEvents(this, this);
        // Removes stands from an earlier run before the first new drop can add one.
        cleanupStaleLootDropArmorStands();
        restartScheduler();
    }

    @Override
    public void onDisable() {
        if (lootDropTask != null) {
            lootDropTask.cancel();
        }
    }

    /**
     * addDefault with copyDefaults adds only the keys missing from the file and keeps existing
     * values, then saveConfig writes the merged result to disk.
     */
    private void setupConfig() {
        FileConfiguration config = getConfig();
        config.addDefault("interval.amount", 30);
        config.addDefault("interval.unit", "m");
        config.addDefault("radius", 250);
        config.addDefault("loot-tier", "random");
        config.addDefault("spawn-world", "");
        config.options().copyDefaults(true);
        saveConfig();
    }

    private void restartScheduler() {
        // Cancelling first ensures only one spawn timer runs after an interval change.
        if (lootDropTask != null) {
            lootDropTask.cancel();
        }

        long ticks = getIntervalTicks();
        // The delay equals the period, so the first drop comes one full interval after a (re)start
        // rather than immediately.
        lootDropTask = Bukkit.getScheduler().runTaskTimer(this, this::spawnLootDrop, ticks, ticks);
        getLogger().info("Lootdrop scheduler started with interval " + ticks + " ticks.");
    }

    /**
     * Converts the configured amount and unit to server ticks at 20 per second, e.g. 30 m gives
     * 1800 s and 36000 ticks, while 2 h gives 7200 s and 144000 ticks.
     */
    private long getIntervalTicks() {
        // A missing, zero or negative amount is raised to 1.
        int amount = Math.max(1, getConfig().getInt("interval.amount", 30));
        String unit = normalizeUnit(getConfig().getString("interval.unit", "m"));

        // The long literals make the multiplication happen in long, so large amounts do not
        // overflow int.
        long seconds = unit.equals("h") ? amount * 3600L : amount * 60L;
        return Math.max(20L, seconds * 20L);
    }

    /**
     * Any value beginning with h in any case, such as "Hours", means hours; null and every other
     * value fall back to minutes.
     */
    private String normalizeUnit(String input) {
        if (input == null) {
            return "m";
        }

        String normalized = input.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("h")) {
            return "h";
        }

        return "m";
    }

    /**
     * Called both by the timer and by the spawn subcommand; when no world or no usable spot is
     * found it only logs a warning and places nothing.
     */
    private void spawnLootDrop() {
        World world = resolveWorld();
        if (world == null) {
            getLogger().warning("No world available for lootdrop spawn.");
            return;
        }

        Location groundLocation = findGroundLocation(world);
        if (groundLocation == null) {
            getLogger().warning("Could not find a safe location for a lootdrop.");
            return;
        }

        // The stand starts 18 blocks above the landing block, centred on it by the half-block
        // offsets.
        Location spawnLocation = groundLocation.clone().add(0.5, 18, 0.5);
        announceLootDrop(groundLocation);
        // The destination is centred horizontally but kept at ground height, which is where
        // spawnGlidingChest stops the fall.
        spawnGlidingChest(spawnLocation, groundLocation.clone().add(0.5, 0, 0.5));
    }

    /**
     * Uses the configured world if it is loaded; otherwise it takes the first loaded world and
     * saves that name, which also replaces a configured name that could not be found.
     */
    private World resolveWorld() {
        String configuredWorld = getConfig().getString("spawn-world", "");
        if (configuredWorld != null && !configuredWorld.isBlank()) {
            World world = Bukkit.getWorld(configuredWorld);
            if (world != null) {
                return world;
            }
        }

        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) {
            return null;
        }

        World fallback = worlds.get(0);
        getConfig().set("spawn-world", fallback.getName());
        saveConfig();
        return fallback;
    }

    /**
     * Samples up to 40 random points in a ring around the world spawn and returns the first air
     * block that has air above it, stands on solid ground and lies outside spawn protection, or
     * null if every try fails.
     */
    private Location findGroundLocation(World world) {
        int configuredRadius = Math.max(0, getConfig().getInt("radius", 250));
        int spawnProtectionRadius = Math.max(0, Bukkit.getSpawnRadius());
        // With spawn radius 16 the ring starts at 24 blocks, and the radius is at least 40, so a
        // configured radius of 250 picks distances between 24 and 250.
        int minimumDistance = spawnProtectionRadius + 8;
        int effectiveRadius = Math.max(configuredRadius, minimumDistance + 16);
        Location center = world.getSpawnLocation();

        for (int tries = 0; tries < 40; tries++) {
            // Distance is drawn uniformly rather than by area, so points are denser toward the
            // inner edge of the ring.
            double angle = random.nextDouble() * Math.PI * 2;
            double distance;

            if (effectiveRadius <= minimumDistance) {
                distance = effectiveRadius;
            } else {
                distance = minimumDistance + random.nextDouble() * (effectiveRadius - minimumDistance);
            }

            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            // The highest block in the column is the ground, and the candidate spot is the block
            // one above it.
            int y = world.getHighestBlockYAt(x, z);

            // Columns whose highest block is at or below the minimum height have no ground to land
            // on.
            if (y <= world.getMinHeight()) {
                continue;
            }

            Location base = new Location(world, x, y + 1, z);
            Material groundType = base.clone().subtract(0, 1, 0).getBlock().getType();
            // Rejects spots whose surface block is lava or water so the chest does not land on a
            // liquid.
            if (groundType == Material.LAVA || groundType == Material.WATER) {
                continue;
            }

            Block target = base.getBlock();
            Block above = target.getRelative(0, 1, 0);
            // Protection is a square while the ring is a circle: with radius 100 a point 108
            // blocks away at 45 degrees is about 76 blocks off on each axis, so it is rejected
            // here.
            if (target.getType().isAir() && above.getType().isAir() && !isInsideSpawnProtection(center, base, spawnProtectionRadius)) {
                return base;
            }
        }

        return null;
    }

    /**
     * Tests the square zone one axis at a time: with radius 16, a target 10 blocks east and 20
     * blocks north has dz 20, which is over 16, so it lies outside.
     */
    private boolean isInsideSpawnProtection(Location spawn, Location target, int protectionRadius) {
        if (protectionRadius <= 0) {
            return false;
        }

        int dx = Math.abs(target.getBlockX() - spawn.getBlockX());
        int dz = Math.abs(target.getBlockZ() - spawn.getBlockZ());
        return dx <= protectionRadius && dz <= protectionRadius;
    }

    /**
     * Draws its own tier through resolveConfiguredTier, separately from fillChest; the loot suffix
     * appears only when the config names op, because random picks never return OP.
     */
    private void announceLootDrop(Location location) {
        LootTier tier = resolveConfiguredTier();
        String message = ChatColor.GOLD + "[LootDrop] " + ChatColor.YELLOW + "Ein Lootdrop landet bei "
                + ChatColor.AQUA + "X: " + location.getBlockX()
                + ChatColor.YELLOW + ", "
                + ChatColor.AQUA + "Y: " + location.getBlockY()
                + ChatColor.YELLOW + ", "
                + ChatColor.AQUA + "Z: " + location.getBlockZ();

        if (tier == LootTier.OP) {
            message += ChatColor.YELLOW + " | Loot: " + ChatColor.GREEN + tier.displayName;
        }

        Bukkit.broadcastMessage(message);
    }

    /**
     * Goes through every loaded world and removes each armor stand carrying the lootdrop tag.
     */
    private void cleanupStaleLootDropArmorStands() {
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)) {
                if (armorStand.getScoreboardTags().contains(LOOTDROP_ARMOR_STAND_TAG)) {
                    armorStand.remove();
                }
            }
        }
    }

    /**
     * Spawns a stand without gravity and moves it down by teleport every tick; the chest is shown
     * as its helmet, and the stand is invulnerable so it cannot be knocked away mid-fall.
     */
    private void spawnGlidingChest(Location start, Location destination) {
        ArmorStand stand = (ArmorStand) start.getWorld().spawnEntity(start, EntityType.ARMOR_STAND);
        stand.addScoreboardTag(LOOTDROP_ARMOR_STAND_TAG);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setMarker(false);
        stand.setSmall(false);
        stand.setInvulnerable(true);
        stand.setArms(true);
        stand.setBasePlate(false);
        // requireNonNull throws if the stand has no equipment, which aborts the spawn before the
        // task starts.
        Objects.requireNonNull(stand.getEquipment()).setHelmet(new ItemStack(Material.CHEST));
        stand.setRightArmPose(new EulerAngle(Math.toRadians(270), 0, 0));

        // Falling 0.18 blocks per tick from 18 blocks up, the stand reaches the 0.3 margin after
        // 99 moves, so it lands on about the 100th tick, roughly five seconds.
        Bukkit.getScheduler().runTaskTimer(this, task -> {
            // If the stand is gone, for example removed by the startup cleanup, the task stops
            // without placing a chest.
            if (!stand.isValid()) {
                task.cancel();
                return;
            }

            Location current = stand.getLocation();
            // The 0.3 margin is needed because 0.18 steps never hit the destination height
            // exactly.
            if (current.getY() <= destination.getY() + 0.3) {
                placeLootChest(destination);
                current.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, destination.clone().add(0, 1.0, 0), 25, 0.4, 0.5, 0.4, 0.05);
                stand.remove();
                task.cancel();
                return;
            }

            // Location.add changes current in place, so the particles below appear at the stand's
            // new position.
            stand.teleport(current.add(new Vector(0, -0.18, 0)));
            current.getWorld().spawnParticle(Particle.END_ROD, current.clone().add(0, 1.2, 0), 4, 0.15, 0.15, 0.15, 0.01);
            current.getWorld().spawnParticle(Particle.CLOUD, current.clone().add(0, 0.8, 0), 6, 0.2, 0.1, 0.2, 0.01);
            current.getWorld().spawnParticle(Particle.FIREWORK, current.clone().add(0, 1.0, 0), 3, 0.12, 0.18, 0.12, 0.0);
        }, 1L, 1L);
    }

    /**
     * If the landing block is no longer air, the chest goes one block higher without checking that
     * block.
     */
    private void placeLootChest(Location location) {
        Block block = location.getBlock();
        if (!block.getType().isAir()) {
            block = block.getRelative(0, 1, 0);
        }

        block.setType(Material.CHEST);

        Block finalBlock = block;
        // The name and loot are applied one tick later, once the new chest's block state is
        // available; if the block is no longer a chest by then, nothing is tracked or filled.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!(finalBlock.getState() instanceof Chest namedChest)) {
                return;
            }

            namedChest.setCustomName(LOOTDROP_CHEST_NAME);
            // Forces the state write without triggering physics.
            namedChest.update(true, false);

            // Reads the state again after the update so the inventory that gets filled belongs to
            // the renamed chest.
            if (!(finalBlock.getState() instanceof Chest filledChest)) {
                return;
            }

            activeLootDrops.add(toKey(finalBlock.getLocation()));
            fillChest(filledChest.getBlockInventory());
        }, 1L);
    }

    /**
     * Shuffles the tier's entries, always adds the first guaranteedItems of them, and rolls the
     * rest by chance; for BAD, 3 of 7 entries are certain and the other 4 are rolled.
     */
    private void fillChest(Inventory inventory) {
        inventory.clear();
        LootTier tier = resolveConfiguredTier();
        List<LootEntry> entries = new ArrayList<>(tier.entries);
        Collections.shuffle(entries, random);

        int guaranteed = Math.min(tier.guaranteedItems, entries.size());
        for (int i = 0; i < guaranteed; i++) {
            addLootEntry(inventory, entries.get(i), true);
        }

        for (int i = guaranteed; i < entries.size(); i++) {
            addLootEntry(inventory, entries.get(i), false);
        }

        // Adds beef and leather as a fallback only if every roll and amount left the inventory
        // empty.
        if (inventory.isEmpty()) {
            inventory.addItem(new ItemStack(Material.COOKED_BEEF, 4));
            inventory.addItem(new ItemStack(Material.LEATHER, 2));
        }
    }

    /**
     * force skips the chance roll; otherwise nextDouble in the range 0 to 1 must not exceed
     * chance, so 1.00 always passes and 0.25 passes about a quarter of the time.
     */
    private void addLootEntry(Inventory inventory, LootEntry entry, boolean force) {
        if (!force && random.nextDouble() > entry.chance) {
            return;
        }

        // Both bounds are inclusive: leather from 2 to 5 uses nextInt(4) plus 2, and a minimum at
        // or above the maximum always gives the minimum.
        int amount = entry.minAmount >= entry.maxAmount
                ? entry.minAmount
                : random.nextInt(entry.maxAmount - entry.minAmount + 1) + entry.minAmount;

        if (amount <= 0) {
            return;
        }

        // A special book ignores the rolled amount and adds exactly one book.
        if (entry.specialBook) {
            inventory.addItem(createSpecialBook());
            return;
        }

        inventory.addItem(new ItemStack(entry.material, amount));
    }

    /**
     * Picks one of four stored enchantments with equal chance; the true flag allows levels beyond
     * the normal maximum.
     */
    private ItemStack createSpecialBook() {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        if (meta == null) {
            return book;
        }

        switch (random.nextInt(4)) {
            case 0 -> meta.addStoredEnchant(Enchantment.SHARPNESS, 5, true);
            case 1 -> meta.addStoredEnchant(Enchantment.MENDING, 1, true);
            case 2 -> meta.addStoredEnchant(Enchantment.UNBREAKING, 3, true);
            default -> meta.addStoredEnchant(Enchantment.PROTECTION, 4, true);
        }

        book.setItemMeta(meta);
        return book;
    }

    /**
     * Accepts the German and English tier names in any case; null and unknown values are treated
     * like random.
     */
    private LootTier resolveConfiguredTier() {
        String configured = getConfig().getString("loot-tier", "random");
        // Random selection only picks among the non-OP tiers (OP is declared last)
        return switch ((configured == null ? "random" : configured).toLowerCase(Locale.ROOT)) {
            case "gut", "good" -> LootTier.GOOD;
            case "mittel", "medium" -> LootTier.MEDIUM;
            case "schlecht", "bad" -> LootTier.BAD;
            case "op" -> LootTier.OP;
            // length minus one is 3, so the index is 0 to 2 and the pick is BAD, MEDIUM or GOOD.
            case "random", "zufaellig" -> LootTier.values()[random.nextInt(LootTier.values().length - 1)];
            default -> LootTier.values()[random.nextInt(LootTier.values().length - 1)];
        };
    }

    // Re-allows breaking near an active lootdrop even if another plugin cancelled it
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockBreak(BlockBreakEvent event) {
        if (isNearActiveLootDrop(event.getBlock().getLocation())) {
            event.setCancelled(false);
        }

        // After the proximity override, breaking a lootdrop chest clears its key so its area stops
        // being protected.
        Block block = event.getBlock();
        if (block.getType() != Material.CHEST) {
            return;
        }

        // A block of type CHEST has a Chest state, so the cast holds.
        Chest chest = (Chest) block.getState();
        if (!LOOTDROP_CHEST_NAME.equals(chest.getCustomName())) {
            return;
        }

        activeLootDrops.remove(toKey(block.getLocation()));
        event.getPlayer().sendMessage(ChatColor.GOLD + "[LootDrop] " + ChatColor.YELLOW + "Du hast den Lootdrop gefunden.");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Same proximity override as for breaking, so players can build around the chest.
        if (isNearActiveLootDrop(event.getBlock().getLocation())) {
            event.setCancelled(false);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks in the air have no block and are left alone.
        if (event.getClickedBlock() == null) {
            return;
        }

        if (isNearActiveLootDrop(event.getClickedBlock().getLocation())) {
            event.setCancelled(false);
            // Setting both results to ALLOW, not just clearing the cancel flag, lets the chest
            // open and held items be used.
            event.setUseInteractedBlock(Event.Result.ALLOW);
            event.setUseItemInHand(Event.Result.ALLOW);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only single chests pass; a double chest's holder is not a Chest and is ignored.
        if (!(event.getInventory().getHolder() instanceof Chest chest)) {
            return;
        }

        // Closing a lootdrop chest that still holds items keeps it in place.
        if (!LOOTDROP_CHEST_NAME.equals(chest.getCustomName()) || !event.getInventory().isEmpty()) {
            return;
        }

        // An emptied lootdrop chest is removed on the next tick
        Block block = chest.getBlock();
        // The key is removed at once, and the scheduled clear re-checks that the block is still a
        // chest before setting it to air.
        activeLootDrops.remove(toKey(block.getLocation()));
        Bukkit.getScheduler().runTask(this, () -> {
            if (block.getType() == Material.CHEST) {
                block.setType(Material.AIR);
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returns true in every branch so Bukkit never prints its own usage text.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(ChatColor.RED + "Dafuer hast du keine Rechte.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands are matched case-insensitively, and anything unknown shows the help.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "intervall", "interval" -> handleIntervalCommand(sender, args);
            case "radius" -> handleRadiusCommand(sender, args);
            case "loot" -> handleLootCommand(sender, args);
            // Spawns right away without touching the timer, so the next scheduled drop still comes
            // at its usual time.
            case "spawn" -> {
                spawnLootDrop();
                sender.sendMessage(ChatColor.GREEN + "Lootdrop wurde sofort gespawnt.");
            }
            case "info" -> sendInfo(sender);
            default -> sendHelp(sender);
        }

        return true;
    }

    /**
     * Accepts set with amount and unit (four arguments) or set op with amount and unit (five),
     * e.g. "intervall set op 2 h" calls applyInterval with 2, h and true.
     */
    private void handleIntervalCommand(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[1].equalsIgnoreCase("set")) {
            sender.sendMessage(ChatColor.RED + "Benutzung: /lootdrop intervall set <Zeit> <h/m>");
            sender.sendMessage(ChatColor.RED + "Oder: /lootdrop intervall set op <Zeit> <h/m>");
            return;
        }

        if (args.length == 5 && args[2].equalsIgnoreCase("op")) {
            applyInterval(sender, args[3], args[4], true);
            return;
        }

        if (args.length != 4) {
            sender.sendMessage(ChatColor.RED + "Benutzung: /lootdrop intervall set <Zeit> <h/m>");
            sender.sendMessage(ChatColor.RED + "Oder: /lootdrop intervall set op <Zeit> <h/m>");
            return;
        }

        applyInterval(sender, args[2], args[3], false);
    }

    /**
     * Parses and checks the amount and unit, stores them, optionally switches the tier to op,
     * saves, and restarts the timer so the new interval counts from now.
     */
    private void applyInterval(CommandSender sender, String amountInput, String unitInput, boolean setOpTier) {
        int amount;
        try {
            amount = Integer.parseInt(amountInput);
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "Die Zeit muss eine Zahl sein.");
            return;
        }

        if (amount <= 0) {
            sender.sendMessage(ChatColor.RED + "Die Zeit muss groesser als 0 sein.");
            return;
        }

        String rawUnit = unitInput.toLowerCase(Locale.ROOT);
        // Only exactly h or m is accepted here, so normalizeUnit returns the same letter and the
        // message shows what was stored.
        if (!rawUnit.equals("h") && !rawUnit.equals("m")) {
            sender.sendMessage(ChatColor.RED + "Einheit muss h oder m sein.");
            return;
        }

        String unit = normalizeUnit(rawUnit);
        getConfig().set("interval.amount", amount);
        getConfig().set("interval.unit", unit);
        if (setOpTier) {
            getConfig().set("loot-tier", "op");
        }
        saveConfig();
        restartScheduler();

        if (setOpTier) {
            sender.sendMessage(ChatColor.GREEN + "OP-Lootdrop aktiviert. Intervall gesetzt auf " + amount + unit + ".");
        } else {
            sender.sendMessage(ChatColor.GREEN + "Intervall gesetzt auf " + amount + unit + ".");
        }
    }

    /**
     * Saves the radius without restarting anything, because findGroundLocation reads it on each
     * spawn; 0 is allowed and is raised there to the minimum ring size.
     */
    private void handleRadiusCommand(CommandSender sender, String[] args) {
        if (args.length != 3 || !args[1].equalsIgnoreCase("set")) {
            sender.sendMessage(ChatColor.RED + "Benutzung: /lootdrop radius set <Zahl>");
            return;
        }

        int radius;
        try {
            radius = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(ChatColor.RED + "Der Radius muss eine Zahl sein.");
            return;
        }

        if (radius < 0) {
            sender.sendMessage(ChatColor.RED + "Der Radius darf nicht negativ sein.");
            return;
        }

        getConfig().set("radius", radius);
        saveConfig();
        sender.sendMessage(ChatColor.GREEN + "Radius gesetzt auf " + radius + " Bloecke.");
    }

    private void handleLootCommand(CommandSender sender, String[] args) {
        if (args.length != 3 || !args[1].equalsIgnoreCase("set")) {
            sender.sendMessage(ChatColor.RED + "Benutzung: /lootdrop loot set <gut/mittel/schlecht/op/random>");
            return;
        }

        // The lowercased name is stored as typed, and the mapping to a tier happens later in
        // resolveConfiguredTier.
        String tier = args[2].toLowerCase(Locale.ROOT);
        if (!List.of("gut", "mittel", "schlecht", "op", "random", "zufaellig", "good", "medium", "bad").contains(tier)) {
            sender.sendMessage(ChatColor.RED + "Erlaubt sind: gut, mittel, schlecht, op, random");
            return;
        }

        getConfig().set("loot-tier", tier);
        saveConfig();
        sender.sendMessage(ChatColor.GREEN + "Loot-Stufe gesetzt auf " + tier + ".");
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "/lootdrop intervall set <Zeit> <h/m>");
        sender.sendMessage(ChatColor.GOLD + "/lootdrop intervall set op <Zeit> <h/m>");
        sender.sendMessage(ChatColor.GOLD + "/lootdrop radius set <Zahl>");
        sender.sendMessage(ChatColor.GOLD + "/lootdrop loot set <gut/mittel/schlecht/op/random>");
        sender.sendMessage(ChatColor.GOLD + "/lootdrop spawn");
        sender.sendMessage(ChatColor.GOLD + "/lootdrop info");
    }

    private void sendInfo(CommandSender sender) {
        // Shows the raw config values, so the unit appears exactly as saved.
        sender.sendMessage(ChatColor.GOLD + "Intervall: " + ChatColor.YELLOW + getConfig().getInt("interval.amount") + getConfig().getString("interval.unit"));
        sender.sendMessage(ChatColor.GOLD + "Radius: " + ChatColor.YELLOW + getConfig().getInt("radius"));
        sender.sendMessage(ChatColor.GOLD + "Loot: " + ChatColor.YELLOW + getConfig().getString("loot-tier"));
        // The fallback text appears only when spawn-world is missing, not when it is an empty
        // string.
        sender.sendMessage(ChatColor.GOLD + "Welt: " + ChatColor.YELLOW + Objects.requireNonNullElse(getConfig().getString("spawn-world"), "default"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            return filterCompletions(args[0], List.of("intervall", "radius", "loot", "spawn", "info"));
        }

        if (args.length == 2 && List.of("intervall", "radius", "loot").contains(args[0].toLowerCase(Locale.ROOT))) {
            return filterCompletions(args[1], List.of("set"));
        }

        if (args.length == 3) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "intervall" -> filterCompletions(args[2], List.of("op", "5", "10", "15", "30", "60"));
                case "radius" -> filterCompletions(args[2], List.of("100", "250", "500", "1000"));
                case "loot" -> filterCompletions(args[2], List.of("gut", "mittel", "schlecht", "op", "random", "zufaellig"));
                default -> Collections.emptyList();
            };
        }

        // In the op form the fourth argument is the amount; otherwise it is the unit.
        if (args.length == 4 && args[0].equalsIgnoreCase("intervall")) {
            if (args[2].equalsIgnoreCase("op")) {
                return filterCompletions(args[3], List.of("5", "10", "15", "30", "60"));
            }
            return filterCompletions(args[3], List.of("h", "m"));
        }

        if (args.length == 5 && args[0].equalsIgnoreCase("intervall") && args[2].equalsIgnoreCase("op")) {
            return filterCompletions(args[4], List.of("h", "m"));
        }

        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps each option's original spelling; empty input
     * matches every option.
     */
    private List<String> filterCompletions(String input, List<String> options) {
        String lower = input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Scans every tracked key and parses it back to block coordinates; a chest at 100, 64, -20
     * covers a block at 103, 68, -17, but not one at x 105.
     */
    private boolean isNearActiveLootDrop(Location location) {
        for (String key : activeLootDrops) {
            // Keys have the form world:x:y:z, see toKey
            String[] parts = key.split(":");
            if (parts.length != 4 || !parts[0].equals(location.getWorld() == null ? "" : location.getWorld().getName())) {
                continue;
            }

            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);

            if (Math.abs(location.getBlockX() - x) <= LOOTDROP_ACCESS_RADIUS
                    && Math.abs(location.getBlockY() - y) <= LOOTDROP_ACCESS_RADIUS
                    && Math.abs(location.getBlockZ() - z) <= LOOTDROP_ACCESS_RADIUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses block coordinates, so every location within the same block gives the same key.
     */
    private String toKey(Location location) {
        String worldName = location.getWorld() == null ? "" : location.getWorld().getName();
        return worldName + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * Each tier has a name used in the broadcast, a count of entries that are always added, and
     * its entry list; the random pick in resolveConfiguredTier depends on OP staying last.
     */
    private enum LootTier {
        BAD("schlecht", 3, List.of(
                new LootEntry(Material.LEATHER, 2, 5, 1.00),
                new LootEntry(Material.COOKED_BEEF, 3, 6, 1.00),
                new LootEntry(Material.ARROW, 4, 10, 0.75),
                new LootEntry(Material.ENDER_PEARL, 1, 2, 0.45),
                new LootEntry(Material.IRON_INGOT, 1, 3, 0.40),
                new LootEntry(Material.EXPERIENCE_BOTTLE, 1, 2, 0.25),
                new LootEntry(Material.VILLAGER_SPAWN_EGG, 1, 1, 0.06)
        )),
        MEDIUM("mittel", 4, List.of(
                new LootEntry(Material.LEATHER, 4, 8, 1.00),
                new LootEntry(Material.COOKED_BEEF, 5, 9, 1.00),
                new LootEntry(Material.ENDER_PEARL, 2, 4, 0.80),
                new LootEntry(Material.GOLDEN_APPLE, 1, 2, 0.70),
                new LootEntry(Material.IRON_INGOT, 3, 6, 0.75),
                new LootEntry(Material.ARROW, 8, 16, 0.75),
                new LootEntry(Material.EXPERIENCE_BOTTLE, 2, 5, 0.55),
                new LootEntry(Material.VILLAGER_SPAWN_EGG, 1, 1, 0.14)
        )),
        GOOD("gut", 5, List.of(
                new LootEntry(Material.LEATHER, 6, 12, 1.00),
                new LootEntry(Material.COOKED_BEEF, 8, 14, 1.00),
                new LootEntry(Material.ENDER_PEARL, 4, 7, 0.95),
                new LootEntry(Material.GOLDEN_APPLE, 2, 4, 0.90),
                new LootEntry(Material.IRON_INGOT, 5, 10, 0.85),
                new LootEntry(Material.ARROW, 12, 24, 0.80),
                new LootEntry(Material.EXPERIENCE_BOTTLE, 4, 8, 0.70),
                new LootEntry(Material.VILLAGER_SPAWN_EGG, 1, 1, 0.24)
        )),
        /**
         * The ENCHANTED_BOOK entry is flagged special, so it yields a book from createSpecialBook
         * instead of a plain item.
         */
        OP("op", 5, List.of(
                new LootEntry(Material.GOLDEN_APPLE, 5, 5, 1.00),
                new LootEntry(Material.ENDER_PEARL, 4, 6, 0.95),
                new LootEntry(Material.COOKED_BEEF, 10, 16, 1.00),
                new LootEntry(Material.EXPERIENCE_BOTTLE, 6, 10, 0.80),
                new LootEntry(Material.ENCHANTED_BOOK, 1, 1, 1.00, true),
                new LootEntry(Material.ARROW, 12, 20, 0.65),
                new LootEntry(Material.VILLAGER_SPAWN_EGG, 1, 1, 0.35)
        ));

        private final String displayName;
        private final int guaranteedItems;
        private final List<LootEntry> entries;

        LootTier(String displayName, int guaranteedItems, List<LootEntry> entries) {
            this.displayName = displayName;
            this.guaranteedItems = guaranteedItems;
            this.entries = entries;
        }
    }

    /**
     * Amounts are an inclusive range and chance is a probability from 0 to 1; the four-argument
     * constructor sets specialBook to false.
     */
    private record LootEntry(Material material, int minAmount, int maxAmount, double chance, boolean specialBook) {

        private LootEntry(Material material, int minAmount, int maxAmount, double chance) {
            this(material, minAmount, maxAmount, chance, false);
        }
    }
}
