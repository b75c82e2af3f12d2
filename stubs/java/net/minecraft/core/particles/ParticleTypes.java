/* Host stand-in for Minecraft's ParticleTypes (see README): only the particles the mod uses. */
package net.minecraft.core.particles;

public final class ParticleTypes {
    /** NOTE. */
    public static final SimpleParticleType f_123758_ = new SimpleParticleType(false);

    private ParticleTypes() {}
}
