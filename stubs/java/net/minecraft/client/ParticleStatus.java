/* Host stand-in for Minecraft's ParticleStatus (see README): the particle setting. */
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
