/* Host stand-in for Minecraft's PartDefinition (see README): a part's boxes, pose and children. */
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    /** addOrReplaceChild. */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        // Minecraft's addOrReplaceChild copies the children of the part being replaced onto the
        // new one; this stub drops them, so replacing a named part loses its subparts.
        children.put(name, child);
        return child;
    }

    /** bake. */
    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(texWidth, texHeight)));
        ModelPart part = new ModelPart(cubes.bake(texWidth, texHeight), baked);
        part.m_171322_(partPose);
        return part;
    }
}
