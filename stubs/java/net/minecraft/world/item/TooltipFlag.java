/* Host stand-in for Minecraft's TooltipFlag (see README): whether advanced tooltips (F3+H) are on. */
package net.minecraft.world.item;

public interface TooltipFlag {
}
