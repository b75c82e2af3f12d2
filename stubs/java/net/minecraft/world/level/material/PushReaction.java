/* Host stand-in for Minecraft's PushReaction (see README): what a piston does to the block. */
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY
}
