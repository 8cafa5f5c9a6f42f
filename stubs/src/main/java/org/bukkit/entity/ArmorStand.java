// Stand-in for the Paper API.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.util.EulerAngle;

// Its looks do nothing here
public interface ArmorStand extends Entity {

    /**
     * setHelmet here drops the item, while Paper equips the stand.
     */
    default EntityEquipment getEquipment() {
        return helmet -> { };
    }

    default void setVisible(boolean visible) {
    }

    default void setMarker(boolean marker) {
    }

    default void setSmall(boolean small) {
    }

    default void setArms(boolean arms) {
    }

    default void setBasePlate(boolean basePlate) {
    }

    default void setRightArmPose(EulerAngle pose) {
    }
}
