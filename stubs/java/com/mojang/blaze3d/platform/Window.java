/* Host stand-in for Mojang's Window (see README): a window of fixed size with no GLFW behind it. */
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getWindow: the native handle (none here). */
    public long m_85439_() {
        return 1L;
    }

    /** getGuiScaledWidth. */
    public int m_85445_() {
        return width / guiScale;
    }

    /** getGuiScaledHeight. */
    public int m_85446_() {
        return height / guiScale;
    }
}
