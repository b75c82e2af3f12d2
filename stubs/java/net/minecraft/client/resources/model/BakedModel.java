/* Host stand-in for Minecraft's BakedModel with Forge's model data extensions (see README): the quads
   of a model, per face. */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    /** getQuads(state, side, random). */
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    /** getQuads with model data and render type (Forge). */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return m_213637_(state, side, random);
    }

    /** getModelData (Forge): the data for the block at a position. */
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }
}
