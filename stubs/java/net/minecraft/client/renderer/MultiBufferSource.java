/* Host stand-in for Minecraft's MultiBufferSource (see README): hands out a vertex consumer per render
   type; the BufferSource ends batches like the game's, which records them as drawn. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    /** immediateWithBuffers. */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        protected RenderType lastState;

        protected BufferSource(BufferBuilder shared, Map<RenderType, BufferBuilder> fixed) {
            this.f_109904_ = shared;
            this.f_109905_ = new LinkedHashMap<>(fixed);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder fixed = f_109905_.get(type);
            if (fixed != null) {
                if (!fixed.m_85732_()) fixed.m_166779_(type.m_173186_(), type.m_110508_());
                return fixed;
            }
            if (lastState != type) {
                if (lastState != null) m_109912_(lastState);
                lastState = type;
            }
            if (!f_109904_.m_85732_()) f_109904_.m_166779_(type.m_173186_(), type.m_110508_());
            return f_109904_;
        }

        /** endBatch(): ends every open batch. */
        public void m_109911_() {
            if (lastState != null) m_109912_(lastState);
            for (RenderType type : f_109905_.keySet()) m_109912_(type);
        }

        /** endBatch(type). */
        public void m_109912_(RenderType type) {
            BufferBuilder fixed = f_109905_.get(type);
            if (fixed != null) {
                type.end(fixed);
            } else if (type == lastState) {
                type.end(f_109904_);
                lastState = null;
            }
        }
    }
}
