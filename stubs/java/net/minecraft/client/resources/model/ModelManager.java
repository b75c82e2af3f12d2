/* Host stand-in for Minecraft's ModelManager (see README): the baked models by name, as left by the
   baking (and ModelEvent.ModifyBakingResult). */
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final BakedModel missingModel = SimpleBakedModel.missing();
    private Map<ResourceLocation, BakedModel> bakedRegistry = new HashMap<>();

    /** getModel; the missing model for an unknown name. */
    public BakedModel m_119422_(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    /** getMissingModel. */
    public BakedModel m_119409_() {
        return missingModel;
    }

    /** Takes the result of a model baking. */
    public void apply(Map<ResourceLocation, BakedModel> baked) {
        this.bakedRegistry = baked;
    }
}
