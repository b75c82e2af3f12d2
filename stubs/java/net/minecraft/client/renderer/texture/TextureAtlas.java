/* Host stand-in for Minecraft's TextureAtlas (see README): the atlas names. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class TextureAtlas {
    /** LOCATION_PARTICLES. */
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/particles.png");

    private TextureAtlas() {}
}
