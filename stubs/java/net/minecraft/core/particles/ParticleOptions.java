/* Host stand-in for Minecraft's ParticleOptions (see README): only what the mod calls. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** getType. */
    ParticleType<?> m_6012_();
}
