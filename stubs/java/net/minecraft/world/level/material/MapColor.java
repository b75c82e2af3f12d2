/* Host stand-in for Minecraft's MapColor (see README): a block's colour on maps (the host draws no maps). */
package net.minecraft.world.level.material;

public class MapColor {
    /** Host colours for its own blocks. */
    public static final MapColor NONE = new MapColor();
    public static final MapColor FIRE = new MapColor();
    public static final MapColor STONE = new MapColor();
    /** The three colours the mod's blocks use. */
    public static final MapColor f_283927_ = new MapColor();
    public static final MapColor f_283818_ = new MapColor();
    public static final MapColor f_283906_ = new MapColor();

    private MapColor() {}
}
