/* Host stand-in for Minecraft's SimpleBakedModel (see README): fixed quads per face; missing() is the
   game's missing model, a full cube, which every model without a model file bakes to. */
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces;
    private final Map<Direction, List<BakedQuad>> culledFaces;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    /** The missing model: a unit cube, one quad per face. */
    public static SimpleBakedModel missing() {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            float nx = d.m_122429_(), ny = d.m_122430_(), nz = d.m_122431_();
            List<float[]> corners = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                float a = i == 1 || i == 2 ? 1.0F : 0.0F;
                float b = i >= 2 ? 1.0F : 0.0F;
                if (nx != 0) corners.add(new float[] {nx > 0 ? 1 : 0, a, b});
                else if (ny != 0) corners.add(new float[] {a, ny > 0 ? 1 : 0, b});
                else corners.add(new float[] {a, b, nz > 0 ? 1 : 0});
            }
            int normal = ((int) (nx * 127) & 0xFF) | ((int) (ny * 127) & 0xFF) << 8 | ((int) (nz * 127) & 0xFF) << 16;
            int[] data = new int[32];
            for (int i = 0; i < 4; i++) {
                float[] c = corners.get(i);
                data[i * 8] = Float.floatToRawIntBits(c[0]);
                data[i * 8 + 1] = Float.floatToRawIntBits(c[1]);
                data[i * 8 + 2] = Float.floatToRawIntBits(c[2]);
                data[i * 8 + 3] = -1;
                // UVs run from 0 to 1 across the whole texture here. The game's missing model maps
                // each face to the missing sprite's region of the block atlas.
                data[i * 8 + 4] = Float.floatToRawIntBits(i == 1 || i == 2 ? 1.0F : 0.0F);
                data[i * 8 + 5] = Float.floatToRawIntBits(i >= 2 ? 1.0F : 0.0F);
                data[i * 8 + 7] = normal;
            }
            faces.put(d, List.of(new BakedQuad(data)));
        }
        return new SimpleBakedModel(List.of(), faces);
    }
}
