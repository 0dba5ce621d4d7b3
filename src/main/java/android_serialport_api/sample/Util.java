/*
 * Converts between lowercase hex text and bytes, and between the low 16 bits of an int and two
 * big-endian bytes.
 */
package android_serialport_api.sample;

public class Util {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] hexStringToBytes(String hexString) {
		byte[] d = new byte[hexString.length() / 2];
		for (int i = 0; i < d.length; i++) {
			// Each pair of hex digits becomes one byte; an odd trailing digit is dropped because
			// the length is halved, so "abc" gives only 0xab.
			d[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return d;
	}

	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (int i = 0; i < src.length; i++) {
			sb.append(HEX[(src[i] >> 4) & 0x0f]).append(HEX[src[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] intTo2byte(int value) {
		byte[] b = new byte[2];
		b[0] = (byte) (value >> 8);
		b[1] = (byte) value;
		return b;
	}

	public static int bytesToShort(byte[] b) {
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}
}
