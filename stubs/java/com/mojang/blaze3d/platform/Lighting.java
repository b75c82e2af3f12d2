/* Host stand-in for Mojang's Lighting (see README): GL light setup, which draws nothing here. */
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    /** setupForEntityInInventory. */
    public static void m_166384_() {
    }

    /** setupFor3DItems. */
    public static void m_84931_() {
    }
}
