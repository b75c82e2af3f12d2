/* Host stand-in for Minecraft's Registry (see README): only a type marker for registry keys. */
package net.minecraft.core;

public interface Registry<T> {
}
