/* Host stand-in for Minecraft's BlockRenderDispatcher (see README): finds a block state's baked model
   and writes its quads into a buffer (renderSingleBlock, vanilla and Forge forms). */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.StringJoiner;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockRenderDispatcher {
    private final ModelManager models;

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    /** The model name of a block state: block name and "property=value,..." (BlockModelShaper.stateToModelLocation). */
    public static ModelResourceLocation modelLocation(BlockState state) {
        StringJoiner variant = new StringJoiner(",");
        for (Property<?> property : state.m_61147_()) {
            variant.add(property.m_61708_() + "=" + valueName(state, property));
        }
        // The block registry is defaulted to air, as in the game: a block it does not list (the host's
        // stone and redstone block) gets air's name.
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return new ModelResourceLocation(key != null ? key : new ResourceLocation("air"), variant.toString());
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }

    /** getBlockModel. */
    public BakedModel m_110910_(BlockState state) {
        return models.m_119422_(modelLocation(state));
    }

    /** renderSingleBlock(state, pose, buffers, light, overlay). */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
    }

    /** renderSingleBlock with model data and render type (Forge). */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, RenderType renderType) {
        if (state.m_60799_() != RenderShape.MODEL) return;
        BakedModel model = m_110910_(state);
        VertexConsumer consumer = buffers.m_6299_(renderType != null ? renderType : RenderType.m_110451_());
        RandomSource random = RandomSource.m_216335_(42L);
        for (Direction side : Direction.values()) {
            for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
                consumer.m_85987_(pose.m_85850_(), quad, 1.0F, 1.0F, 1.0F, light, overlay);
            }
        }
        for (BakedQuad quad : model.getQuads(state, null, random, data, renderType)) {
            consumer.m_85987_(pose.m_85850_(), quad, 1.0F, 1.0F, 1.0F, light, overlay);
        }
    }
}
