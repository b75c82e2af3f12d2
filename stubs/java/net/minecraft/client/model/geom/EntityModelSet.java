/* Host stand-in for Minecraft's EntityModelSet (see README): the registered layer definitions, baked
   into model parts on request. */
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private Map<ModelLayerLocation, LayerDefinition> roots = Map.of();

    /** bakeLayer. */
    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.m_171564_();
    }

    /** Takes the layer definitions (as the resource reload does). */
    public void setRoots(Map<ModelLayerLocation, LayerDefinition> roots) {
        this.roots = Map.copyOf(roots);
    }
}
