/* Host stand-in for Minecraft's MapColor (see README): a block's colour on maps (the host draws no maps). */
package net.minecraft.world.level.material;

public class MapColor {
    /** Host colours for its own blocks. */
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    /** The three colours the mod's blocks use. */
    public static final MapColor f_283927_ = new MapColor(29, 0x191919);
    public static final MapColor f_283818_ = new MapColor(21, 0x4C4C4C);
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
