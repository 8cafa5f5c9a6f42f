// Stand-in for the Paper API.
package org.bukkit;

public enum Particle {
    CLOUD, END_ROD, FIREWORK, TOTEM_OF_UNDYING
}
