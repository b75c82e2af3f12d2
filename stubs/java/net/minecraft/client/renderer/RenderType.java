/* Host stand-in for Minecraft's RenderType (see README): named render types made of state shards;
   ending a batch records its vertices as drawn (BufferBuilder.FRAME) instead of drawing them. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT_NO_CULL = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_EMISSIVE = new HashMap<>();
    private static final Map<String, RenderType> BEACON_BEAM = new HashMap<>();
    private static final RenderType SOLID = m_173215_("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS,
            2097152, true, false, CompositeState.m_110628_().m_110691_(true));
    private static final RenderType LINES = m_173215_("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES,
            256, false, false, CompositeState.m_110628_().m_110691_(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    /** create. */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** solid. */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** lines. */
    public static RenderType m_110504_() {
        return LINES;
    }

    /** entityCutoutNoCull(texture). */
    public static RenderType m_110458_(ResourceLocation texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, t -> m_173215_("entity_cutout_no_cull",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(t, false, false)).m_110691_(true)));
    }

    /** beaconBeam(texture, translucent). */
    public static RenderType m_110460_(ResourceLocation texture, boolean translucent) {
        return BEACON_BEAM.computeIfAbsent(texture + "/" + translucent, k -> m_173215_("beacon_beam",
                DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 256, false, true,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(texture, false, false)).m_110691_(false)));
    }

    /** entityTranslucentEmissive(texture). */
    public static RenderType m_234338_(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_EMISSIVE.computeIfAbsent(texture, t -> m_173215_("entity_translucent_emissive",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                CompositeState.m_110628_().m_173292_(f_173073_).m_173290_(new TextureStateShard(t, false, false))
                        .m_110685_(f_110136_).m_110661_(f_110110_).m_110687_(f_110115_).m_110691_(false)));
    }

    /** format. */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode. */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** end: draws the builder's batch with this type (recorded under this type's name). */
    public void end(BufferBuilder builder) {
        if (!builder.m_85732_()) return;
        m_110185_();
        builder.end(toString());
        m_110188_();
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        @Override
        public String toString() {
            return state.texture == null ? f_110133_ : f_110133_ + "[" + state.texture.texture() + "]";
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        final TextureStateShard texture;

        private CompositeState(List<RenderStateShard> states, TextureStateShard texture) {
            this.states = states;
            this.texture = texture;
        }

        /** builder. */
        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> states = new ArrayList<>();
            private TextureStateShard texture;

            /** setShaderState. */
            public CompositeStateBuilder m_173292_(ShaderStateShard shard) {
                states.add(shard);
                return this;
            }

            /** setTextureState. */
            public CompositeStateBuilder m_173290_(EmptyTextureStateShard shard) {
                if (shard instanceof TextureStateShard t) texture = t;
                states.add(shard);
                return this;
            }

            /** setTransparencyState. */
            public CompositeStateBuilder m_110685_(TransparencyStateShard shard) {
                states.add(shard);
                return this;
            }

            /** setCullState. */
            public CompositeStateBuilder m_110661_(CullStateShard shard) {
                states.add(shard);
                return this;
            }

            /** setWriteMaskState. */
            public CompositeStateBuilder m_110687_(WriteMaskStateShard shard) {
                states.add(shard);
                return this;
            }

            /** createCompositeState(outline). */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(List.copyOf(states), texture);
            }
        }
    }
}
