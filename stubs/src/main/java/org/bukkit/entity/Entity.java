// Stand-in for the Paper API.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Location;

public interface Entity {

    Location getLocation();

    boolean teleport(Location location);

    boolean isValid();

    void remove();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    // Looks: they do nothing here
    default void setGravity(boolean gravity) {
    }

    default void setInvulnerable(boolean invulnerable) {
    }
}
