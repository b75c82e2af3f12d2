/*
 * Keeps one static parent screen: open() records it and shows the child, and back() switches to it
 * and clears it. Opening a second child overwrites the first parent, so only one level of return
 * exists.
 */
package de.zennolor.voicespeakers.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * One level of "back" for screens: a screen remembers the screen it
 * replaced, and closing it returns there instead of to the game.
 *
 * Holds exactly one parent: screens are not nested.
 */
public final class ScreenStack {

    private ScreenStack() {}

    @Nullable
    private static Screen parent;

    /** Open {@code child} from {@code parentScreen} so closing returns to it. */
    public static void open(Minecraft mc, Screen parentScreen, Screen child) {
        parent = parentScreen;
        mc.m_91152_(child);
    }

    /** Return to the screen this one was opened from; false if there is nothing to return to. */
    public static boolean back(@Nullable Minecraft mc) {
        Screen target = parent;
        // Cleared before the null checks, so a remembered parent is used at most once, even when
        // mc is null.
        parent = null;
        if (target == null || mc == null) return false;
        mc.m_91152_(target);
        return true;
    }

    /** Drop the remembered parent without returning. */
    public static void forget() {
        parent = null;
    }
}
