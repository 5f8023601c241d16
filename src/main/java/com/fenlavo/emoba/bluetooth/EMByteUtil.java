package com.fenlavo.emoba.bluetooth;

import com.fenlavo.emoba.utils.EMDataUtils;

// Byte helpers for BLE payloads
public class EMByteUtil {

	// Sizes of the values a payload carries, in bytes
	public enum DataByteSize {
		SixteenBit(2);

		public final int size;

		DataByteSize(int size) {
			this.size = size;
		}
	}

	// Lower-case hex of the bytes, two digits each (see EMDataUtils.byteToHex)
	public static String byteToHex(byte[] bytes) {
		return EMDataUtils.byteToHex(bytes);
	}
}
