/* Host stand-in for Mojang's RenderSystem (see README): GL state calls, which do nothing here (no OpenGL). */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private RenderSystem() {}

    public static void depthMask(boolean write) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void enableBlend() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void defaultBlendFunc() {
    }
}
