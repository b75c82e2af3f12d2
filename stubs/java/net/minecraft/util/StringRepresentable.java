/* Host stand-in for Minecraft's StringRepresentable (see README): only what the mod calls. */
package net.minecraft.util;

public interface StringRepresentable {
    /** getSerializedName. */
    String m_7912_();
}
