/* Host stand-in for Minecraft's CompoundTag (see README): only what the mod calls, plus a plain binary form. */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Entries keep the order they were put in, where the game's compound uses a hash map. So toString
 * and the written bytes follow put order. Because equals and hashCode compare that text, two
 * compounds holding the same entries put in another order are unequal here but equal in the game.
 */
public class CompoundTag implements Tag {
    // Values: Byte (booleans too), Integer, Long, Float, String, int[] (UUIDs), long[], CompoundTag, ListTag.
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** contains. */
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** put(key, tag). */
    public Tag m_128365_(String key, Tag tag) {
        Object old = values.put(key, tag);
        // A replaced plain value, such as an int or a string, gives null here, while the game
        // wraps every value in a tag and returns the old one.
        return old instanceof Tag t ? t : null;
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    public void m_128350_(String key, float value) {
        values.put(key, value);
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public void m_128388_(String key, long[] value) {
        values.put(key, value);
    }

    /** putUUID: stored as four ints. */
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits();
        long lo = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    /** hasUUID. */
    public boolean m_128403_(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    /** getUUID. */
    public UUID m_128342_(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4, but found " + values.get(key));
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public boolean m_128471_(String key) {
        return values.get(key) instanceof Number n && n.byteValue() != 0;
    }

    public int m_128451_(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public long m_128454_(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public float m_128457_(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : 0f;
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public long[] m_128467_(String key) {
        return values.get(key) instanceof long[] a ? a : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList(key, element type id): empty when missing or of another element type. */
    public ListTag m_128437_(String key, int type) {
        if (values.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Tag t) return t.m_6426_();
        if (v instanceof int[] a) return a.clone();
        if (v instanceof long[] a) return a.clone();
        return v;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        // The game writes each entry as type id, name and payload and ends with a zero byte. Here
        // a count leads and each key comes before its type id, so neither form reads the other.
        out.writeInt(values.size());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey());
            writeValue(out, e.getValue());
        }
    }

    /** Reads the form written by m_6434_. */
    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            tag.values.put(key, readValue(in));
        }
        return tag;
    }

    private static void writeValue(DataOutput out, Object v) throws IOException {
        if (v instanceof Byte b) {
            out.writeByte(1);
            out.writeByte(b);
        } else if (v instanceof Integer i) {
            out.writeByte(3);
            out.writeInt(i);
        } else if (v instanceof Long l) {
            out.writeByte(4);
            out.writeLong(l);
        } else if (v instanceof Float f) {
            out.writeByte(5);
            out.writeFloat(f);
        } else if (v instanceof String s) {
            out.writeByte(8);
            out.writeUTF(s);
        } else if (v instanceof Tag t) {
            out.writeByte(t.m_7060_());
            t.m_6434_(out);
        } else if (v instanceof int[] a) {
            out.writeByte(11);
            out.writeInt(a.length);
            for (int x : a) out.writeInt(x);
        } else if (v instanceof long[] a) {
            out.writeByte(12);
            out.writeInt(a.length);
            for (long x : a) out.writeLong(x);
        } else {
            throw new IOException("Unknown tag value " + v);
        }
    }

    private static Object readValue(DataInput in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case 1: return in.readByte();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 8: return in.readUTF();
            case TAG_LIST: return ListTag.read(in);
            case TAG_COMPOUND: return read(in);
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && toString().equals(c.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':');
            Object v = e.getValue();
            // Arrays print as [1, 2, 3] and strings go unescaped, unlike the game's text form with
            // its [I;1,2,3].
            if (v instanceof int[] a) sb.append(Arrays.toString(a));
            else if (v instanceof long[] a) sb.append(Arrays.toString(a));
            else if (v instanceof String s) sb.append('"').append(s).append('"');
            else if (v instanceof Byte b) sb.append(b).append('b');
            else if (v instanceof Long l) sb.append(l).append('L');
            else if (v instanceof Float f) sb.append(f).append('f');
            else sb.append(v);
        }
        return sb.append('}').toString();
    }
}
