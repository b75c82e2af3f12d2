/* Host stand-in for Forge's Dist (see README): which physical side runs. */
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT
}
