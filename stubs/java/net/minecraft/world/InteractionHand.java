/* Host stand-in for Minecraft's InteractionHand (see README). */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
