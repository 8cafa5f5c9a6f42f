// Stand-in for the Paper API.
package org.bukkit;

/**
 * Paper defines many more colours.
 */
public enum ChatColor {
    AQUA('b'), GOLD('6'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
