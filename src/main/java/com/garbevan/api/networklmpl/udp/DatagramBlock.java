package com.garbevan.api.networklmpl.udp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Block of UDP data packets. 
 * 
 * <p>
 * As Datagram is separate to the single frame of game data,
 * this class will be used to specify complete frame which contains all game data.
 * 
 */
class DatagramBlock {
	private static final int MAXDATA = 1024*9;
	private ArrayList<Datagram> dataList = new ArrayList<Datagram>();
	private int length;
	
	/**
	 * Push specified datagram to this block.
	 * If it exceeded the maximum size (9KB), then it is failed to add. 
	 * 
	 * @param 	d Datagram to add
	 * @return	If it succeeded to add, return true.
	 * @see	 	#MAXDATA
	 */
	public boolean push( Datagram d ) {
		int size = d.size();
		// The limit is 9216 bytes. For example, with 9000 bytes held, a 300-byte datagram is
		// rejected, and the caller needs a new block for it.
		if( length + size > MAXDATA ) {
			return false;
		}
		
		length += size;
		dataList.add( d );
		return true;
	}
	
	/**
	 * Merge Datagrams to one byte array.
	 * 
	 * <p>
	 * If it failed to merge, returns null.
	 * 
	 * @return	null if an error causes, or the merged byte array.
	 */
	public byte[] pack() throws IOException {
		byte[] ret = null;
		try {
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			// Payloads are joined in push order with no separators or length prefixes.
			for( Datagram data : dataList ) {
				outBuffer.write( data.getData() );
			}
			ret = outBuffer.toByteArray();
			outBuffer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
