/* Host stand-in for Minecraft's Abilities (see README): only instabuild (creative mode). */
package net.minecraft.world.entity.player;

public class Abilities {
    /** instabuild: blocks and items are not used up. */
    public boolean f_35937_;
}
