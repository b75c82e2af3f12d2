/* Host stand-in for Minecraft's TextureManager (see README): nothing is uploaded, so it holds nothing. */
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
