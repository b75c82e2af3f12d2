/* Host stand-in for Minecraft's PlayerRenderer (see README): the renderer of one player skin kind
   ("default" or "slim"), scaled as the game scales players. */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(ModelPart root, boolean slim) {
        super(new PlayerModel<>(root, slim));
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_85841_(0.9375F, 0.9375F, 0.9375F);
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
}
