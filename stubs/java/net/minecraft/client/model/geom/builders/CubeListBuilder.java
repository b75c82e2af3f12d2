/* Host stand-in for Minecraft's CubeListBuilder (see README): collects boxes with their texture
   offsets and mirror flag. */
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<Box> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    /** create. */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** texOffs. */
    public CubeListBuilder m_171514_(int u, int v) {
        this.xTexOffs = u;
        this.yTexOffs = v;
        return this;
    }

    /** mirror(). */
    public CubeListBuilder m_171480_() {
        return m_171555_(true);
    }

    /** mirror(flag). */
    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    /** addBox(x, y, z, width, height, depth). */
    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new Box(xTexOffs, yTexOffs, x, y, z, width, height, depth, mirror));
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (Box b : cubes) {
            baked.add(new ModelPart.Cube(b.u, b.v, b.x, b.y, b.z, b.width, b.height, b.depth, b.mirror, texWidth, texHeight));
        }
        return baked;
    }

    private record Box(int u, int v, float x, float y, float z, float width, float height, float depth, boolean mirror) {
    }
}
