/* Host stand-in for Minecraft's RenderLayerParent (see README): a renderer that hands its model to its layers. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    /** getModel. */
    M m_7200_();
}
