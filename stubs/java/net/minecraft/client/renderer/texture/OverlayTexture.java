/* Host stand-in for Minecraft's OverlayTexture (see README): the packed "no overlay" coordinates. */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** NO_OVERLAY: pack(0, 10). */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {}
}
