/* Host stand-in for Minecraft's SoundType (see README): the sound set a block uses (only the ones the mod names). */
package net.minecraft.world.level.block;

public class SoundType {
    /** WOOD. */
    public static final SoundType f_56736_ = new SoundType("wood");
    /** STONE. */
    public static final SoundType f_56742_ = new SoundType("stone");
    /** METAL. */
    public static final SoundType f_56743_ = new SoundType("metal");
    /** WOOL. */
    public static final SoundType f_56745_ = new SoundType("wool");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
