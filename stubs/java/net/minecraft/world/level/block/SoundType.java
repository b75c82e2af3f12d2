/* Host stand-in for Minecraft's SoundType (see README): the sound set a block uses (only the ones the mod names). */
package net.minecraft.world.level.block;

public class SoundType {
    /** WOOD. */
    public static final SoundType f_56736_ = new SoundType("wood", 1f, 1f);
    /** STONE. */
    public static final SoundType f_56742_ = new SoundType("stone", 1f, 1f);
    /** METAL. */
    public static final SoundType f_56743_ = new SoundType("metal", 1f, 1.5f);
    /** WOOL. */
    public static final SoundType f_56745_ = new SoundType("wool", 1f, 1f);

    private final String name;
    public final float f_56731_;
    public final float f_56732_;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.f_56731_ = volume;
        this.f_56732_ = pitch;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
