// Stand-in for Minecraft's RegistryByteBuf (intermediary class_9129), for running MusiMenu outside the game:
// a packet's bytes, written and read in the game's PacketByteBuf format.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps the bytes in a plain array that doubles when full, with its own reader and writer indexes,
 * and carries no registry manager, where the game's RegistryByteBuf wraps a network byte buffer
 * and holds the registries.
 */
public class class_9129 {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    /** writeUuid */
    public class_9129 method_10797(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUuid */
    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    /** writeString: its UTF-8 bytes after their count; the string may hold at most maxLength characters */
    public class_9129 method_10788(String string, int maxLength) {
        if (string.length() > maxLength) {
            // The game throws an EncoderException for this check and for the byte count below,
            // where this stub throws IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        }
        byte[] encoded = string.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (encoded.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + encoded.length + " bytes encoded, max " + maxBytes + ")");
        }
        writeVarInt(encoded.length);
        for (byte value : encoded) {
            writeByte(value);
        }
        return this;
    }

    /** readString */
    public String method_10800(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        if (length > maxBytes) {
            // The game's readString throws a DecoderException for these length checks, where this
            // stub throws IllegalStateException.
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        checkReadable(length);
        String string = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (string.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        }
        return string;
    }

    /** writeBoolean */
    public class_9129 method_52964(boolean value) {
        writeByte((byte) (value ? 1 : 0));
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /** The bytes written and not yet read. */
    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void writeByte(byte value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = value;
    }

    private byte readByte() {
        checkReadable(1);
        return bytes[readerIndex++];
    }

    private void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((byte) (value >>> shift));
        }
    }

    private long readLong() {
        long value = 0;
        for (int index = 0; index < 8; index++) {
            value = value << 8 | readByte() & 0xFF;
        }
        return value;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((byte) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        writeByte((byte) value);
    }

    private int readVarInt() {
        int value = 0;
        int position = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 0x7F) << position;
            position += 7;
            if (position > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((current & 0x80) != 0);
        return value;
    }

    private void checkReadable(int length) {
        if (readerIndex + length > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + length
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
    }
}
