/* Host stand-in for Minecraft's LevelAccessor (see README): the level as block shape updates see it. */
package net.minecraft.world.level;

public interface LevelAccessor extends BlockAndTintGetter {
}
