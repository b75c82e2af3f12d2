/* Host stand-in for Minecraft's ParticleRenderType (see README): begins and ends the batch particles
   of one kind are drawn in. */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    /** begin. */
    void m_6505_(BufferBuilder builder, TextureManager textureManager);

    /** end. */
    void m_6294_(Tesselator tesselator);
}
