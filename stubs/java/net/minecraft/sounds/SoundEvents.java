/* Host stand-in for Minecraft's SoundEvents (see README): only the sound the mod plays. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** The sound the truss plays when cable is added (assumed: placing a chain). */
    public static final SoundEvent f_12642_ = SoundEvent.m_262824_(new ResourceLocation("block.chain.place"));

    private SoundEvents() {}
}
