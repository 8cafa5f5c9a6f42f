// Stand-in for the Paper API.
package org.bukkit;

import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return StandInServer.current;
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current;
    }

    public static World getWorld(String name) {
        return getWorlds().stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() {
        return StandInServer.current.worlds;
    }

    public static int getSpawnRadius() {
        return 16;
    }

    /**
     * Reaches only the console and returns 1; Bukkit also messages players and returns the
     * recipient count.
     */
    public static int broadcastMessage(String message) {
        StandInServer.current.console.sendMessage(message);
        return 1;
    }
}
