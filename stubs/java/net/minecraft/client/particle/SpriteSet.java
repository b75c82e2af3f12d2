/* Host stand-in for Minecraft's SpriteSet (see README): the sprites of one particle type. */
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** get(random). */
    TextureAtlasSprite m_213979_(RandomSource random);
}
