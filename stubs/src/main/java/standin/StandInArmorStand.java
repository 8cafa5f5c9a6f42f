// Stand-in for the Paper server, not part of the plug-in: an armour stand, with its place and tags.
package standin;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

final class StandInArmorStand implements ArmorStand {

    private final Set<String> tags = new HashSet<>();
    private Location location;
    private boolean valid = true;

    StandInArmorStand(Location location) {
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        valid = false;
        ((StandInWorld) location.getWorld()).entities.remove(this);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        // There is no limit on tags, while Minecraft refuses to add more than 1024 to one entity
        // and returns false.
        return tags.add(tag);
    }
}
