/*
 * Redirects laser and glow vertices that are meant for the game's main buffer source into two
 * private buffers, and flushes them at the first suitable level render stage (or right away, for a
 * GUI preview that draws into the main source). Calls against any
 * other buffer source go straight through, so those callers keep their own batching. The pending
 * flag links the consumer methods to onRenderStage; it is set on each redirect and cleared at each
 * flush.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Collects the laser quads that go to the main buffer source in own buffers
 * and draws them in one batch at a level render stage.
 */
public final class LaserBatch {
    private static final BufferBuilder BUILDER = new BufferBuilder(65536);
    /** The glow gets its own buffer. */
    private static final BufferBuilder GLOW_BUILDER = new BufferBuilder(16384);
    /**
     * LASER and LASER_GLOW get fixed builders; the 256-byte builder is the fallback for any other
     * render type.
     */
    private static final MultiBufferSource.BufferSource SOURCE = MultiBufferSource.m_109900_(
            Map.of(ModRenderTypes.LASER, BUILDER, ModRenderTypes.LASER_GLOW, GLOW_BUILDER), new BufferBuilder(256));
    private static boolean pending;

    private LaserBatch() {
    }

    /** Buffer sources other than the main one get the layer directly. */
    static VertexConsumer consumer(MultiBufferSource buffers) {
        // Identity check against the main buffer source; only that source is redirected.
        if (buffers != Minecraft.m_91087_().m_91269_().m_110104_()) {
            return buffers.m_6299_(ModRenderTypes.LASER);
        }
        pending = true;
        return SOURCE.m_6299_(ModRenderTypes.LASER);
    }

    /** Same as {@link #consumer}, for the glow layer. */
    static VertexConsumer glowConsumer(MultiBufferSource buffers) {
        if (buffers != Minecraft.m_91087_().m_91269_().m_110104_()) {
            return buffers.m_6299_(ModRenderTypes.LASER_GLOW);
        }
        pending = true;
        return SOURCE.m_6299_(ModRenderTypes.LASER_GLOW);
    }

    /** Draws the redirected quads now: a GUI preview ends its lasers with its own draw. */
    static void flush() {
        pending = false;
        SOURCE.m_109912_(ModRenderTypes.LASER);
        SOURCE.m_109912_(ModRenderTypes.LASER_GLOW);
    }

    static void onRenderStage(RenderLevelStageEvent event) {
        if (!pending) {
            return;
        }
        RenderLevelStageEvent.Stage stage = event.getStage();
        // Only these four stages flush, and the first of them reached while pending is set draws
        // everything.
        if (stage != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                && stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                && stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // Cleared before drawing, so a later stage in the same frame flushes again only if new
        // quads were added.
        pending = false;
        // Flush the party light layers of the vanilla source first, then the lasers.
        MultiBufferSource.BufferSource vanilla = Minecraft.m_91087_().m_91269_().m_110104_();
        // The party light layers in the main source are ended first, so that the laser batch is
        // drawn after them.
        vanilla.m_109912_(RenderType.m_234338_(PartyLightRenderer.PAR_LENS));
        vanilla.m_109912_(RenderType.m_234338_(PartyLightRenderer.LED_LENS));
        vanilla.m_109912_(RenderType.m_110460_(PartyLightRenderer.BEAM, true));
        vanilla.m_109912_(ModRenderTypes.lens(PartyLightRenderer.PAR_LENS));
        vanilla.m_109912_(ModRenderTypes.lens(PartyLightRenderer.LED_LENS));
        flush();
    }
}
