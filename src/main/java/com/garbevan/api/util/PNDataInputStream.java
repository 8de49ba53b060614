/*
 * Reads little-endian values from a byte array. DataInputStream reads each value big-endian, and
 * the bytes are then rewritten into a ByteBuffer and reread little-endian, which reverses their
 * order.
 */
package com.garbevan.api.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PNDataInputStream {

    private ByteArrayInputStream bais = null;
    private DataInputStream dis = null;

    public PNDataInputStream(byte[] buffer) {
        bais = new ByteArrayInputStream(buffer);
        dis = new DataInputStream(bais);
    }

    public short readShort() throws IOException {
        // For bytes 0x01 0x02, the stream reads 0x0102, the buffer holds 01 02, and getShort(0) in
        // little-endian order returns 0x0201.
        ByteBuffer shortBuffer = ByteBuffer.allocate(2);
        shortBuffer.putShort(dis.readShort());
        // The order is switched after putShort so the stored bytes are read back reversed; the
        // absolute get at index 0 ignores the position that put advanced.
        shortBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return shortBuffer.getShort(0);
    }

    public int readInt() throws IOException {
        ByteBuffer intBuffer = ByteBuffer.allocate(4);
        intBuffer.putInt(dis.readInt());
        intBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return intBuffer.getInt(0);
    }

    public int read(byte[] buffer) throws IOException {
        // Copies raw bytes with no swapping, may fill fewer than buffer.length, and returns -1 at
        // end of data.
        return dis.read(buffer);
    }

    public double readDouble() throws IOException {
        ByteBuffer dblBuffer = ByteBuffer.allocate(8);
        dblBuffer.putDouble(dis.readDouble());
        dblBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return dblBuffer.getDouble(0);
    }

    public void close() throws IOException {
        bais.close();
        dis.close();
    }

}
