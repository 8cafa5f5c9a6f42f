/*
 * Drives the plug-in end to end through StandInServer: commands go in as console lines, the server
 * is advanced tick by tick, and events are fired by hand. Results are read back from three places:
 * the console messages, the records of the LootDrops logger caught in an in-memory stream, and the
 * config.yml written under the temporary folder. The console messages hold the command replies and
 * the drop broadcasts, with colour codes stripped. A drop's landing block is recovered by parsing
 * the coordinates out of its broadcast, so every check on a chest, its contents or the area around
 * it starts from announced(). Several tests register a listener that cancels events before the
 * plug-in sees them, to find out which ones it lets through.
 */
package com.example.lootDrops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInServer.Sender;
import standin.StandInWorld;

// Each test loads the plug-in into a fresh stand-in server from plugin.yml, as the start does.
class LootDropsTest {

    /**
     * Captures the three block coordinates of a drop from the broadcast text, each possibly
     * negative, after colour codes have been removed.
     */
    private static final Pattern ANNOUNCEMENT = Pattern.compile("Ein Lootdrop landet bei X: (-?\\d+), Y: (-?\\d+), Z: (-?\\d+)");

    /**
     * JUnit gives each test a new empty folder; config() expects the plug-in's config.yml at
     * plugins/LootDrops/config.yml beneath it.
     */
    @TempDir
    File folder;

    /**
     * Collects everything the LootDrops logger writes, formatted as text, so tests can search it
     * with contains.
     */
    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();
    private final StreamHandler logHandler = new StreamHandler(logged, new SimpleFormatter());
    private StandInServer server;
    private World world;

    @BeforeEach
    void start() throws ReflectiveOperationException {
        // Attached before the plug-in loads, so the messages written while it enables, such as the
        // scheduler start, are caught too.
        Logger.getLogger("LootDrops").addHandler(logHandler);
        server = new StandInServer(folder);
        // Taken before load; this first world is where drops go when no other spawn world applies.
        world = server.worlds.get(0);
        server.load();
    }

    @AfterEach
    void stopLogging() {
        // Loggers are shared by name across the JVM, so without this the handlers of earlier tests
        // would stay attached and keep receiving later records.
        Logger.getLogger("LootDrops").removeHandler(logHandler);
    }

    private String run(String line) {
        // Only messages added after this index belong to the command, so earlier replies and
        // broadcasts are left out of the result.
        int from = server.console.messages.size();
        server.dispatch(server.console, line);
        return plain(server.console.messages.subList(from, server.console.messages.size()));
    }

    private static String plain(List<String> messages) {
        // Removes each section sign together with the character after it, so a reply of §6LootDrop
        // compares as LootDrop.
        return String.join("\n", messages).replaceAll("\u00a7.", "");
    }

    private String log() {
        // StreamHandler buffers its output; without the flush, the most recent records could be
        // missing from the text.
        logHandler.flush();
        return logged.toString();
    }

    private String config() throws IOException {
        return Files.readString(folder.toPath().resolve("plugins/LootDrops/config.yml"));
    }

    // The blocks at which the drops announced so far land
    private List<Block> announced() {
        List<Block> blocks = new ArrayList<>();
        // Searches the whole console history rather than one command's reply, so broadcasts made
        // by the scheduler during tick() are found too; blocks come back in announcement order.
        Matcher matcher = ANNOUNCEMENT.matcher(plain(server.console.messages));
        while (matcher.find()) {
            blocks.add(world.getBlockAt(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))));
        }
        return blocks;
    }

    private Block landedDrop() {
        run("lootdrop spawn");
        // The glide test measures a fall of 0.18 blocks per tick from 18 blocks up, about 100
        // ticks, so 110 ticks let the chest land before it is read.
        server.tick(110);
        return announced().get(0);
    }

    private static List<ItemStack> contents(Block block) {
        // Null entries from getContents are dropped, so only real stacks remain.
        return Arrays.stream(((Chest) block.getState()).getBlockInventory().getContents()).filter(Objects::nonNull).toList();
    }

    private void cancelledByAnotherPlugin() {
        // At LOW priority this runs before handlers of NORMAL or later priority, which then
        // receive the events already cancelled.
        server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void cancel(Event event) {
                event.setCancelled(true);
            }
        }, server.plugin);
    }

    @Test
    void enableSavesDefaultsStartsTheSchedulerAndRemovesStaleStands() throws Exception {
        // The default file as saved on enable, with keys in insertion order; 36000 ticks is 30
        // minutes × 60 seconds × 20 ticks.
        assertEquals("interval:\n  amount: 30\n  unit: m\nradius: 250\nloot-tier: random\nspawn-world: ''\n", config());
        assertTrue(log().contains("Lootdrop scheduler started with interval 36000 ticks."));

        Entity stale = world.spawnEntity(world.getSpawnLocation(), EntityType.ARMOR_STAND);
        stale.addScoreboardTag("lootdrop_falling_stand");
        Entity other = world.spawnEntity(world.getSpawnLocation(), EntityType.ARMOR_STAND);
        // Disabling and loading again runs the enable step once more, which must remove the stand
        // carrying the falling tag and keep the untagged one.
        server.plugin.onDisable();
        server.load();
        assertEquals(List.of(other), world.getEntitiesByClass(ArmorStand.class));
    }

    @Test
    void scheduledDropGlidesDownToANamedFilledChest() {
        // One tick short of the 36000-tick default interval nothing has been announced; the next
        // tick brings the first drop.
        server.tick(35999);
        assertTrue(announced().isEmpty());
        server.tick(1);
        Block target = announced().get(0);
        ArmorStand stand = world.getEntitiesByClass(ArmorStand.class).iterator().next();
        assertTrue(stand.getScoreboardTags().contains("lootdrop_falling_stand"));
        // The drop is announced as soon as it spawns: the stand starts 18 blocks above the landing
        // block and after one tick has dropped by 0.18, to 17.82.
        assertEquals(target.getLocation().getY() + 18, stand.getLocation().getY(), 1e-9);
        server.tick(1);
        assertEquals(target.getLocation().getY() + 17.82, stand.getLocation().getY(), 1e-9);

        // Once it has landed, the stand is gone and the target block is a chest with some loot,
        // named LootDrop in gold (§6).
        server.tick(110);
        assertFalse(stand.isValid());
        assertEquals(Material.CHEST, target.getType());
        assertEquals("\u00a76LootDrop", ((Chest) target.getState()).getCustomName());
        assertFalse(contents(target).isEmpty());
    }

    @Test
    void spawnDropsAtOnce() {
        assertTrue(run("lootdrop spawn").endsWith("Lootdrop wurde sofort gespawnt."));
        server.tick(110);
        assertEquals(Material.CHEST, announced().get(0).getType());
    }

    @Test
    void intervalSetSavesAndRestartsTheScheduler() throws IOException {
        // 1 m is 60 × 20 = 1200 ticks; a drop exactly 1200 ticks after the command shows that the
        // new interval is in force.
        assertEquals("Intervall gesetzt auf 1m.", run("lootdrop intervall set 1 m"));
        assertTrue(config().contains("amount: 1\n") && log().contains("interval 1200 ticks."));
        server.tick(1199);
        assertTrue(announced().isEmpty());
        server.tick(1);
        assertEquals(1, announced().size());

        // The unit is accepted in upper case but saved as lower-case h; 2 h is 2 × 3600 × 20 =
        // 144000 ticks. Both spellings, intervall and interval, are accepted.
        assertEquals("Intervall gesetzt auf 2h.", run("lootdrop interval set 2 H"));
        assertTrue(config().contains("unit: h\n") && log().contains("interval 144000 ticks."));
    }

    @Test
    void opIntervalMakesOpDropsWithGoldenApplesAndABook() throws IOException {
        // The word op placed before the amount switches the loot tier to op and sets the interval
        // in one command.
        assertEquals("OP-Lootdrop aktiviert. Intervall gesetzt auf 5m.", run("lootdrop intervall set op 5 m"));
        assertTrue(config().contains("loot-tier: op\n"));
        // When the tier is fixed, the spawn reply names it after " | Loot: ".
        assertTrue(run("lootdrop spawn").contains(" | Loot: op\n"));
        server.tick(110);
        List<ItemStack> items = contents(announced().get(0));
        // An op chest must hold a stack of exactly 5 golden apples and an enchanted book with
        // exactly one stored enchantment.
        assertTrue(items.stream().anyMatch(item -> item.getType() == Material.GOLDEN_APPLE && item.getAmount() == 5));
        ItemStack book = items.stream().filter(item -> item.getType() == Material.ENCHANTED_BOOK).findFirst().orElseThrow();
        assertEquals(1, ((EnchantmentStorageMeta) book.getItemMeta()).getStoredEnchants().size());
    }

    @Test
    void radiusSetKeepsDropsBetweenSpawnProtectionAndRadius() throws IOException {
        assertEquals("Radius gesetzt auf 0 Bloecke.", run("lootdrop radius set 0"));
        assertTrue(config().contains("radius: 0\n"));
        // No ticks are needed here, because each spawn is announced with its landing block before
        // the drop falls.
        for (int i = 0; i < 30; i++) {
            run("lootdrop spawn");
        }
        for (Block block : announced()) {
            int x = block.getLocation().getBlockX();
            int z = block.getLocation().getBlockZ();
            double distance = Math.hypot(x, z);
            // Even with radius 0 each landing block must be 23 to 41 blocks from 0,0 and have one
            // axis beyond 16, the spawn radius that getSpawnRadius reports.
            assertTrue(distance >= 23 && distance <= 41 && Math.max(Math.abs(x), Math.abs(z)) > 16, x + " " + z);
        }
    }

    @Test
    void lootSetFillsTheNextChestFromThatTier() throws IOException {
        assertEquals("Loot-Stufe gesetzt auf schlecht.", run("lootdrop loot set schlecht"));
        assertTrue(config().contains("loot-tier: schlecht\n"));
        for (ItemStack item : contents(landedDrop())) {
            // A schlecht chest may hold no golden apples, and no leather stack larger than 5.
            assertTrue(item.getType() != Material.GOLDEN_APPLE && (item.getType() != Material.LEATHER || item.getAmount() <= 5));
        }
    }

    @Test
    void randomTierNeverPicksOpAndIsNotAnnounced() {
        for (int i = 0; i < 20; i++) {
            // With the random tier the spawn reply names no tier at all.
            assertFalse(run("lootdrop spawn").contains("Loot:"));
        }
        server.tick(110);
        for (Block block : announced()) {
            // Only op chests are shown to hold an enchanted book, so a book in any of these chests
            // would mean op had been picked.
            assertTrue(contents(block).stream().noneMatch(item -> item.getType() == Material.ENCHANTED_BOOK));
        }
    }

    @Test
    void wrongArgumentsAnswerWithTheirErrorAndChangeNothing() throws IOException {
        String saved = config();
        // Each row pairs a bad command with the start of its error reply; the saved file must stay
        // byte for byte as it was.
        String[][] answers = {
                {"lootdrop intervall set x m", "Die Zeit muss eine Zahl sein."},
                {"lootdrop intervall set 0 m", "Die Zeit muss groesser als 0 sein."},
                {"lootdrop intervall set op 5 d", "Einheit muss h oder m sein."},
                {"lootdrop intervall set 5", "Benutzung: /lootdrop intervall"},
                {"lootdrop radius set x", "Der Radius muss eine Zahl sein."},
                {"lootdrop radius set -1", "Der Radius darf nicht negativ sein."},
                {"lootdrop radius 5", "Benutzung: /lootdrop radius"},
                {"lootdrop loot set best", "Erlaubt sind: gut, mittel, schlecht, op, random"},
                {"lootdrop loot gut", "Benutzung: /lootdrop loot"}};
        for (String[] answer : answers) {
            assertTrue(run(answer[0]).startsWith(answer[1]), answer[0]);
        }
        assertEquals(saved, config());
    }

    @Test
    void infoShowsTheSavedSettings() {
        run("lootdrop radius set 100");
        // The radius shows the value just set and the other lines show the saved defaults.
        assertEquals("Intervall: 30m\nRadius: 100\nLoot: random\nWelt: ", run("lootdrop info"));
    }

    @Test
    void helpForNoOrAnUnknownSubCommand() {
        String help = run("lootdrop");
        // The help lists six /lootdrop usages, ending with spawn and info; an unknown sub-command
        // gets exactly the same text.
        assertEquals(6, help.lines().filter(line -> line.startsWith("/lootdrop ")).count());
        assertTrue(help.endsWith("/lootdrop spawn\n/lootdrop info"));
        assertEquals(help, run("lootdrop fly"));
    }

    @Test
    void withoutPermissionNothingChanges() throws IOException {
        // This test treats a sender made with false as lacking the permission: it gets only the
        // red refusal, the file keeps radius 250, and tab completion offers nothing.
        Sender player = new Sender(false);
        server.dispatch(player, "lootdrop radius set 5");
        assertEquals(List.of("\u00a7cDafuer hast du keine Rechte."), player.messages);
        assertTrue(config().contains("radius: 250\n"));
        assertEquals(List.of(), server.plugin.getCommand("lootdrop").tabComplete(player, "lootdrop", new String[] {""}));
    }

    @Test
    void tabCompletionFiltersWhatIsTyped() {
        String[][] completions = {
                {"in", "intervall,info"}, {"radius,", "set"}, {"loot,set,", "gut,mittel,schlecht,op,random,zufaellig"},
                {"intervall,set,1", "10,15"}, {"intervall,set,5,", "h,m"}, {"intervall,set,op,6", "60"}, {"intervall,set,op,5,h", "h"}};
        for (String[] completion : completions) {
            // The limit -1 keeps a trailing empty word, so "radius," means the next word has just
            // been started. Offers are filtered by what is typed: "intervall,set,1" yields 10 and
            // 15, and "intervall,set,op,6" yields 60.
            List<String> offered = server.plugin.getCommand("lootdrop").tabComplete(server.console, "lootdrop", completion[0].split(",", -1));
            assertEquals(completion[1], String.join(",", offered));
        }
    }

    @Test
    void breakingTheChestFindsTheDrop() {
        Block chest = landedDrop();
        // The events are cancelled before the plug-in sees them, yet breaking the drop chest still
        // tells the player the drop was found.
        cancelledByAnotherPlugin();
        Sender player = new Sender(false);
        server.callEvent(new BlockBreakEvent(chest, player));
        assertEquals(List.of("\u00a76[LootDrop] \u00a7eDu hast den Lootdrop gefunden."), player.messages);

        // Once found, the drop no longer frees its surroundings: a place one block away, which the
        // access test shows allowed for an active drop, stays cancelled.
        BlockPlaceEvent place = new BlockPlaceEvent(chest.getRelative(1, 0, 0));
        server.callEvent(place);
        assertTrue(place.isCancelled());
    }

    @Test
    void accessWithinFourBlocksOfAnActiveDropIsAllowed() {
        Block chest = landedDrop();
        cancelledByAnotherPlugin();
        // The offsets (4,-1,0), (0,4,-4) and (-4,0,4) are each within 4 on every axis. (0,4,-4) is
        // about 5.66 blocks away in a straight line, so nearness is not measured as straight-line
        // distance up to 4. The offset (5,0,0) is outside and stays cancelled.
        BlockBreakEvent breaking = new BlockBreakEvent(chest.getRelative(4, -1, 0), new Sender(false));
        BlockPlaceEvent place = new BlockPlaceEvent(chest.getRelative(0, 4, -4));
        PlayerInteractEvent interact = new PlayerInteractEvent(chest.getRelative(-4, 0, 4));
        BlockPlaceEvent farAway = new BlockPlaceEvent(chest.getRelative(5, 0, 0));
        for (Event event : List.of(breaking, place, interact, farAway)) {
            server.callEvent(event);
        }
        assertFalse(breaking.isCancelled() || place.isCancelled() || interact.isCancelled());
        // Inside the area an interaction must also have both results set to ALLOW; clearing the
        // cancellation alone is not enough.
        assertEquals(List.of(Event.Result.ALLOW, Event.Result.ALLOW), List.of(interact.useInteractedBlock(), interact.useItemInHand()));
        assertTrue(farAway.isCancelled());
    }

    @Test
    void onlyAnEmptiedLootChestIsRemovedOnClose() {
        Block chest = landedDrop();
        Inventory inventory = ((Chest) chest.getState()).getBlockInventory();
        // Closing the loot chest while it is still full and then ticking leaves the chest in
        // place.
        server.callEvent(new InventoryCloseEvent(inventory));
        server.tick(1);
        assertEquals(Material.CHEST, chest.getType());

        Block plain = chest.getRelative(2, 0, 0);
        plain.setType(Material.CHEST);
        // Closing a plain chest two blocks away must not affect either chest.
        server.callEvent(new InventoryCloseEvent(((Chest) plain.getState()).getBlockInventory()));
        inventory.clear();
        server.callEvent(new InventoryCloseEvent(inventory));
        // Removal waits for the next tick: right after the close event the emptied chest is still
        // there.
        assertEquals(Material.CHEST, chest.getType());
        server.tick(1);
        assertEquals(Material.AIR, chest.getType());
        assertEquals(Material.CHEST, plain.getType());
    }

    @Test
    void dropsGoToTheSpawnWorldOrTheFirstWorld() throws IOException {
        World nether = new StandInWorld("nether");
        server.worlds.add(nether);
        // Changed only in memory; the next spawn reads it from there.
        server.plugin.getConfig().set("spawn-world", "nether");
        run("lootdrop spawn");
        assertEquals(1, nether.getEntitiesByClass(ArmorStand.class).size());

        server.plugin.getConfig().set("spawn-world", "unknown");
        run("lootdrop spawn");
        assertEquals(1, world.getEntitiesByClass(ArmorStand.class).size());
        // An unknown world name falls back to the first world, whose name is then written to the
        // saved file.
        assertTrue(config().contains("spawn-world: world\n"));

        server.worlds.clear();
        run("lootdrop spawn");
        // With no world left, the spawn is only logged.
        assertTrue(log().contains("No world available for lootdrop spawn."));
    }

    @Test
    void waterAndLavaAreNoGround() {
        run("lootdrop radius set 0");
        for (int x = -41; x <= 41; x++) {
            for (int z = -41; z <= 41; z++) {
                // Radius 0 keeps landing blocks within 41 of 0,0 (see the radius test), so
                // covering -41..41 on both axes leaves no dry ground. x % 2 is 0 for every even x,
                // negative ones included; those columns get water and the rest get lava.
                world.getBlockAt(x, StandInWorld.GROUND, z).setType(x % 2 == 0 ? Material.WATER : Material.LAVA);
            }
        }
        run("lootdrop spawn");
        assertTrue(announced().isEmpty());
        assertTrue(log().contains("Could not find a safe location for a lootdrop."));
    }

    @Test
    void disableStopsTheDrops() {
        server.plugin.onDisable();
        // A full default interval passes with the plug-in disabled, and nothing is announced.
        server.tick(36000);
        assertTrue(announced().isEmpty());
    }
}
