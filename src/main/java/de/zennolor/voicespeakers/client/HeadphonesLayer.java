/*
 * Draws a small headphone mesh attached to the model's head for any player whose ClientMp3 state
 * has headphones set. It is skipped when the head slot holds an item or m_20145_() is true.
 * createLayer describes the mesh once, for registration under LAYER. The constructor then fetches
 * the baked part named "headphones" from the root it is given, and m_6494_ draws that part with
 * TEXTURE using the head part's transform.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Headphone model on the head of anyone wearing them (you and others alike).
 * Shown while the player's headphones state is set and the head slot is empty.
 */
public class HeadphonesLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /**
     * Key for registering createLayer. The root passed to the constructor must come from this
     * layer, because the constructor looks up its child by name.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("voicespeakers", "headphones"), "main");

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("voicespeakers", "textures/entity/headphones.png");

    private final ModelPart headphones;

    public HeadphonesLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                           ModelPart root)
    {
        super(parent);
        // This name must match the part added in createLayer.
        this.headphones = root.m_171324_("headphones");
    }

    /** Layer definition to register during model bake. */
    public static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        // Cube coordinates are in model units relative to the head part. The cups span x -5.6 to
        // -4.0 and 4.0 to 5.6, with their tops at y -5.6. The band sits at y -9.1, and the arms
        // run 3.6 units down from it to -5.5, overlapping the cup tops slightly.
        PartDefinition root = mesh.m_171576_();
        // simple over-ear headphones: two ear cups plus a band over the head
        root.m_171599_("headphones", CubeListBuilder.m_171558_()
                        // left ear cup
                        .m_171514_(0, 0).m_171481_(-5.6F, -5.6F, -2.0F, 1.6F, 4.0F, 4.0F)
                        // right ear cup
                        .m_171514_(0, 0).m_171480_()
                        .m_171481_(4.0F, -5.6F, -2.0F, 1.6F, 4.0F, 4.0F)
                        .m_171555_(false)
                        // band over the head
                        .m_171514_(0, 10).m_171481_(-4.6F, -9.1F, -0.75F, 9.2F, 0.8F, 1.5F)
                        // arms from the band down to each cup
                        .m_171514_(12, 0).m_171481_(-5.1F, -9.1F, -0.75F, 0.8F, 3.6F, 1.5F)
                        .m_171514_(12, 0).m_171481_(4.3F, -9.1F, -0.75F, 0.8F, 3.6F, 1.5F),
                PartPose.f_171404_);
        // The UV offsets used above must fit within this size: cups at (0,0), arms at (12,0) and
        // band at (0,10).
        return LayerDefinition.m_171565_(mesh, 32, 16); // texture is 32x16 px
    }

    /**
     * Returns before any drawing when the head slot is occupied or the player has no headphones.
     */
    @Override
    public void m_6494_(PoseStack ms, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch)
    {
        // no headphones on the head while something else occupies the slot
        if (player.m_20145_() || !player.m_6844_(EquipmentSlot.HEAD).m_41619_())
        {
            return;
        }

        // A null state from ClientMp3.of is treated the same as no headphones.
        ClientMp3.State mp3 = ClientMp3.of(player);
        if (mp3 == null || !mp3.headphones())
        {
            return;
        }

        // The head part's transform is applied between this call and the matching call at the end,
        // so it stays local to this layer and later layers see the unchanged pose.
        ms.m_85836_();
        this.m_117386_().m_5585_().m_104299_(ms);
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(TEXTURE));
        // Uses the light value passed in, so the headphones are lit like the rest of the player.
        this.headphones.m_104301_(ms, vc, light, OverlayTexture.f_118083_);
        ms.m_85849_();
    }
}
