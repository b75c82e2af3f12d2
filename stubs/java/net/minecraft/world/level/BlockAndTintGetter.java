/* Host stand-in for Minecraft's BlockAndTintGetter (see README): a block getter for rendering (no tint or light in the host). */
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
