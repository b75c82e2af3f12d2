/* Host stand-in for Minecraft's BlockEntityRendererProvider (see README): makes a renderer from the
   renderer context. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    /** create. */
    BlockEntityRenderer<T> m_173570_(Context context);

    class Context {
    }
}
