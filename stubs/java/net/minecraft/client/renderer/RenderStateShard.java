/* Host stand-in for Minecraft's RenderStateShard (see README): named render states; setting them up
   does nothing here (no OpenGL). Only the shards the mod names. */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    /** RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER. */
    protected static final ShaderStateShard f_173073_ = new ShaderStateShard("rendertype_entity_translucent_emissive");
    /** RENDERTYPE_LIGHTNING_SHADER. */
    protected static final ShaderStateShard f_173091_ = new ShaderStateShard("rendertype_lightning");
    /** LIGHTNING_TRANSPARENCY. */
    protected static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> { }, () -> { });
    /** COLOR_DEPTH_WRITE. */
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    /** COLOR_WRITE. */
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    /** NO_CULL. */
    protected static final CullStateShard f_110110_ = new CullStateShard(false);

    /** name. */
    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** setupRenderState. */
    public void m_110185_() {
        setupState.run();
    }

    /** clearRenderState. */
    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shader) {
            super("shader[" + shader + "]", () -> { }, () -> { });
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask_state[color=" + color + ", depth=" + depth + "]", () -> { }, () -> { });
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull[" + cull + "]", () -> { }, () -> { });
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(String name) {
            super(name, () -> { }, () -> { });
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]");
            this.texture = texture;
        }

        /** The texture this state binds. */
        public ResourceLocation texture() {
            return texture;
        }
    }
}
