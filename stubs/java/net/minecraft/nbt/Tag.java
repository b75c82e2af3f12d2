/* Host stand-in for Minecraft's Tag (see README): the base of compound and list tags. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_COMPOUND = 10;
    byte TAG_LIST = 9;

    /** getId. */
    byte m_7060_();

    /** copy. */
    Tag m_6426_();

    /** write: the host's own binary form (see CompoundTag.read). */
    void m_6434_(DataOutput out) throws IOException;
}
