/* Host stand-in for Minecraft's MultifaceSpreader (see README): the mod only creates and returns one. */
package net.minecraft.world.level.block;

public class MultifaceSpreader {
    private final MultifaceBlock block;

    public MultifaceSpreader(MultifaceBlock block) {
        this.block = block;
    }
}
