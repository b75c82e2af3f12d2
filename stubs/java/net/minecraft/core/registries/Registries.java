/* Host stand-in for Minecraft's Registries (see README): only the registry keys the mod and host use. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;

public final class Registries {
    /** CREATIVE_MODE_TAB. */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ =
        ResourceKey.m_135788_(new ResourceLocation("creative_mode_tab"));
    /** DIMENSION (the keys of levels). */
    public static final ResourceKey<Registry<Level>> f_256858_ =
        ResourceKey.m_135788_(new ResourceLocation("dimension"));

    private Registries() {}
}
