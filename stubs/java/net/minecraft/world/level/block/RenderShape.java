/* Host stand-in for Minecraft's RenderShape (see README). */
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
