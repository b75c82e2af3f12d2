/* Host stand-in for Minecraft's ChatFormatting (see README): only the formats the mod uses. */
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8', 0x555555),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    STRIKETHROUGH('m', null),
    ITALIC('o', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** getColor: 0xRRGGBB, or null for a style format. */
    public Integer m_126665_() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
