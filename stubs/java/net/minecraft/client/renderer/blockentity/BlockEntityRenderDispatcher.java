/* Host stand-in for Minecraft's BlockEntityRenderDispatcher (see README): the renderers made from the
   registered providers, by block entity type, and rendering a block entity relative to the camera. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();
    /** camera. */
    public Camera f_112249_;

    /** Makes the renderers from the registered providers (as the resource reload does). */
    public void createRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers) {
        BlockEntityRendererProvider.Context context =
                new BlockEntityRendererProvider.Context();
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> made = new HashMap<>();
        providers.forEach((type, provider) -> made.put(type, provider.m_173570_(context)));
        this.renderers = made;
    }

    /** getRenderer. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /** render: at its position relative to the camera, when its renderer says it should be drawn. */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        if (renderer == null || blockEntity.m_58904_() == null) return;
        Vec3 cam = f_112249_.m_90583_();
        if (!renderer.m_142756_(blockEntity, cam)) return;
        BlockPos pos = blockEntity.m_58899_();
        pose.m_85836_();
        pose.m_85837_(pos.m_123341_() - cam.f_82479_, pos.m_123342_() - cam.f_82480_, pos.m_123343_() - cam.f_82481_);
        Level level = blockEntity.m_58904_();
        int light = level != null ? LevelRenderer.m_109541_(level, pos) : LightTexture.f_173040_;
        renderer.m_6922_(blockEntity, partialTick, pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
