/*
 * Defines the mod's render types: a laser core and a glow, which differ only in the argument to
 * m_110687_, and a textured lens type built per texture. It extends RenderType so the protected
 * state shards (the f_ fields) can be used directly in the composite states. Laser types use
 * 1536-sized quad buffers; lens types use 256.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Custom render types. */
public final class ModRenderTypes extends RenderType {

    /** Laser beam (core). */
    public static final RenderType LASER = RenderType.m_173215_(
            "voicespeakers_laser", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173091_)
                    .m_110685_(f_110136_)
                    .m_110687_(f_110114_)
                    .m_110691_(false));

    /** Glow (halo) around the beam. */
    public static final RenderType LASER_GLOW = RenderType.m_173215_(
            "voicespeakers_laser_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173091_)
                    .m_110685_(f_110136_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    /** Lens face for spotlights/floodlights, one render type per texture. */
    private static final Function<ResourceLocation, RenderType> LENS =
            Util.m_143827_(tex -> RenderType.m_173215_(
            "voicespeakers_lens", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new RenderStateShard.TextureStateShard(tex, false, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110691_(false)));

    /**
     * Each call goes through LENS, which is built to give one render type per texture, so callers
     * can ask for it every frame.
     */
    public static RenderType lens(ResourceLocation texture) {
        return LENS.apply(texture);
    }

    /**
     * Never called in this class; the subclass exists only for access to the shards, and a
     * constructor matching super is required.
     */
    private ModRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                           int buffer, boolean crumbling, boolean translucent,
                           Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, crumbling, translucent, setup, clear);
    }
}
