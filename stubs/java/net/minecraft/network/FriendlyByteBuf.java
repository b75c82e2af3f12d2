/* Host stand-in for Minecraft's FriendlyByteBuf (see README): a growable byte buffer with the reads and writes the mod calls. */
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** A buffer to read the given bytes. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The unread bytes. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    private void ensureWritable(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    private int take(int n) {
        if (n < 0 || readerIndex + n > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n
                + ") exceeds writerIndex(" + writerIndex + ")");
        }
        int at = readerIndex;
        readerIndex += n;
        return at;
    }

    public FriendlyByteBuf writeByte(int v) {
        ensureWritable(1);
        data[writerIndex++] = (byte) v;
        return this;
    }

    public byte readByte() {
        return data[take(1)];
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        return writeByte(v ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeShort(int v) {
        writeByte(v >> 8);
        return writeByte(v);
    }

    public short readShort() {
        int at = take(2);
        return (short) ((data[at] & 0xFF) << 8 | data[at + 1] & 0xFF);
    }

    public FriendlyByteBuf writeInt(int v) {
        writeShort(v >> 16);
        return writeShort(v);
    }

    public int readInt() {
        return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
    }

    public FriendlyByteBuf writeLong(long v) {
        writeInt((int) (v >> 32));
        return writeInt((int) v);
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf writeFloat(float v) {
        return writeInt(Float.floatToIntBits(v));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public byte[] readBytes(int n) {
        int at = take(n);
        return Arrays.copyOfRange(data, at, at + n);
    }

    /** writeVarInt: 7 bits per byte, low bits first. */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    /** readVarInt. */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeUtf(text, maxLength). */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            // Throws IllegalArgumentException here, where the real class throws Netty's
            // EncoderException for a string that is too long.
            throw new IllegalArgumentException("String too big (was " + text.length()
                + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length
                + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        return writeBytes(bytes);
    }

    /** readUtf(maxLength). */
    public String m_130136_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength * 3) {
            // Length and size failures here throw IllegalStateException; the real class throws
            // Netty's DecoderException.
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed ("
                + n + " > " + maxLength * 3 + ")");
        }
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String text = new String(readBytes(n), StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed ("
                + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeEnum: the ordinal as a varint. */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum. */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** writeBlockPos: the packed long. */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        return writeLong(pos.m_121878_());
    }

    /** readBlockPos. */
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    /** writeByteArray: varint length and the bytes. */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        return writeBytes(bytes);
    }

    /** readByteArray(maxLength). */
    public byte[] m_130101_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        return readBytes(n);
    }

    /** writeNbt: a marker byte (0 for null) and the tag's own binary form. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        writeByte(10);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            tag.m_6434_(new DataOutputStream(bytes));
            // Unlike the real class, the tag's bytes carry a varint length prefix, so this stub's
            // NBT wire form does not match vanilla's, which writes the tag through NbtIo straight
            // after the type byte.
            return m_130087_(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** readNbt: null when a null tag was written. */
    public CompoundTag m_130260_() {
        if (readByte() == 0) return null;
        try {
            // Reads with no size limit, unlike vanilla readNbt, which caps the tag at about 2 MB
            // through an NbtAccounter.
            return CompoundTag.read(new DataInputStream(new ByteArrayInputStream(m_130101_(Integer.MAX_VALUE))));
        } catch (IOException e) {
            throw new IllegalStateException("Bad NBT", e);
        }
    }
}
