/* Host stand-in for Minecraft's PlayerModel (see README): the player model's parts; only the head is
   looked up by the mod. */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
    private final ModelPart head;

    public PlayerModel(ModelPart root, boolean slim) {
        this.head = root.m_171324_("head");
    }

    /** The player mesh: the head box, 8x8x8 above the neck. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** getHead. */
    public ModelPart m_5585_() {
        return head;
    }
}
