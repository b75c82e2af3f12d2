/* Host stand-in for Minecraft's ListTag (see README): a list of compound (or list) tags. */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    /** getElementType: the id of the elements, 0 when empty. */
    public byte m_7264_() {
        return list.isEmpty() ? 0 : list.get(0).m_7060_();
    }

    /** getCompound(index): an empty compound when out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        check(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    private void check(Tag tag) {
        if (!list.isEmpty() && tag.m_7060_() != m_7264_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_()
                + " to list of " + m_7264_());
        }
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.list.add(t.m_6426_());
        return copy;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        // The game writes the element type once, before the count. Here each element carries its
        // own id, and read takes any id other than a compound's as a nested list.
        out.writeInt(list.size());
        for (Tag t : list) {
            out.writeByte(t.m_7060_());
            t.m_6434_(out);
        }
    }

    static ListTag read(DataInput in) throws IOException {
        ListTag tag = new ListTag();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            byte type = in.readByte();
            tag.list.add(type == TAG_COMPOUND ? CompoundTag.read(in) : read(in));
        }
        return tag;
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
