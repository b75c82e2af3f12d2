/* Host stand-in for Minecraft's RenderBuffers (see README): the game's main buffer source. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            MultiBufferSource.m_109900_(Map.of(RenderType.m_110451_(), new BufferBuilder(256)), new BufferBuilder(256));

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
