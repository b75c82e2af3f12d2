/* Host stand-in for Mojang's GlStateManager (see README): only the blend factors the mod names. */
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public enum SourceFactor {
        ONE, SRC_ALPHA
    }

    public enum DestFactor {
        ONE_MINUS_SRC_ALPHA
    }
}
