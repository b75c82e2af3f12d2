/* Host stand-in for Minecraft's CreativeModeTabs (see README): only the tab key the mod names. */
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    /** SPAWN_EGGS, the last of the game's tabs. */
    public static final ResourceKey<CreativeModeTab> f_256731_ =
        ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("spawn_eggs"));

    private CreativeModeTabs() {}
}
