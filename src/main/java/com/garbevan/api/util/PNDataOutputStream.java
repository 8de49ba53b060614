/*
 * Builds a byte array of little-endian values. Each value is put into a ByteBuffer big-endian and
 * reread little-endian, and DataOutputStream writes that swapped value big-endian, so the bytes
 * land reversed. toByteArray returns everything written so far.
 */
package com.garbevan.api.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PNDataOutputStream {

    private ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private DataOutputStream dos = new DataOutputStream(baos);

    public void writeShort(short value) throws IOException {
        ByteBuffer shortBuffer = ByteBuffer.allocate(2);
        shortBuffer.putShort(value);
        shortBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // For 0x0102 the buffer holds 01 02, getShort(0) little-endian yields 0x0201, and
        // writeShort emits 02 01.
        dos.writeShort(shortBuffer.getShort(0));
    }

    public void writeInt(int value) throws IOException {
        ByteBuffer intBuffer = ByteBuffer.allocate(4);
        intBuffer.putInt(value);
        intBuffer.order(ByteOrder.LITTLE_ENDIAN);
        dos.writeInt(intBuffer.getInt(0));
    }

    public void write(byte[] buffer) throws IOException {
        // Raw bytes are written as given, without byte swapping.
        dos.write(buffer);
    }

    public void writeDouble(double value) throws IOException {
        ByteBuffer dblBuffer = ByteBuffer.allocate(8);
        dblBuffer.putDouble(value);
        dblBuffer.order(ByteOrder.LITTLE_ENDIAN);
        dos.writeDouble(dblBuffer.getDouble(0));
    }

    public void close() throws IOException {
        baos.close();
        dos.close();
    }

    /**
     * Closing a ByteArrayOutputStream does not discard its contents, so this still works after
     * close.
     */
    public byte[] toByteArray() {
        return baos.toByteArray();
    }

}
