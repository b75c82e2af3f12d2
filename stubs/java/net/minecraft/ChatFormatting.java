/* Host stand-in for Minecraft's ChatFormatting (see README): only the formats the mod uses. */
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    YELLOW('e'),
    STRIKETHROUGH('m'),
    ITALIC('o');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
