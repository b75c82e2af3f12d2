/* Host stand-in for Minecraft's Font (see README): measures text plainly with the default font's
   advance widths (6 pixels for most characters, less for narrow ones); draws nothing itself. */
package net.minecraft.client.gui;

public class Font {
    /** width(String). */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    /** How many characters of the text fit in the width (the font's split by width). */
    public int fitting(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
            if (width > maxWidth) return i;
        }
        return text.length();
    }

    private static int advance(char c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '*', '"' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }
}
