package QUAMEZA;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android_serialport_api.sample.Util;

/**
 * The example: plays the caller that reads the card reader's serial port, and hands each
 * chunk of a card read to ReadIDC. Robolectric hosts it, for android.util.Log.
 * Run: mvn -q test -Dtest=ReadCardExample -Dsamv.host=127.0.0.1 -Dsamv.port=9000
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	@Test
	public void readCard() throws Exception {
		String host = System.getProperty("samv.host", "127.0.0.1");
		int port = Integer.getInteger("samv.port", 9000);
		IDNRSocket idc = new IDNRSocket();
		byte[] reply = new byte[12];
		for (byte[] chunk : readerChunks()) {
			int code = idc.ReadIDC(host, port, chunk, chunk.length, reply);
			System.out.printf("ReadIDC: %04x, reply for the reader: %s%n", code, Util.bytesToHexString(reply));
		}
		System.out.println("name: " + name(idc.recData) + ", ID number: " + idNumber(idc.recData));
	}

	/** What the reader sends for one card read, as the serial port hands it over: 6013 comes in two pieces. */
	static byte[][] readerChunks() {
		// The whole frame is 0x40a = 1034 bytes, split into 600 and 434.
		byte[] f6013 = tripleFF(0x6013, new byte[0x40a - 10]);
		byte[] first = new byte[600];
		byte[] rest = new byte[f6013.length - first.length];
		System.arraycopy(f6013, 0, first, 0, first.length);
		System.arraycopy(f6013, first.length, rest, 0, rest.length);
		return new byte[][] { frame02(0x5001, new byte[34]), frame02(0x5012, new byte[10]),
				frame02(0x5022, new byte[10]), tripleFF(0x6002, new byte[0x204 - 10]), first, rest };
	}

	/** 02 00 length, command, data, XOR of bytes 3 .. len-3, 03. */
	static byte[] frame02(int cmd, byte[] data) {
		// With 34 data bytes this is 41. Only f[2] carries the length, so len - 5 must stay below
		// 256.
		int len = data.length + 7;
		byte[] f = new byte[len];
		f[0] = 2;
		f[2] = (byte) (len - 5);
		f[3] = (byte) (cmd >> 8);
		f[4] = (byte) cmd;
		System.arraycopy(data, 0, f, 5, data.length);
		// f[len - 2] is still zero when it is folded in, so the XOR covers bytes 3 to len - 3
		// only.
		for (int i = 3; i < len - 2; i++)
			f[len - 2] ^= f[i];
		f[len - 1] = 3;
		return f;
	}

	/** ff ff ff, length, command, data, low byte of the sum of bytes 3 .. len-4, fe fe. */
	static byte[] tripleFF(int cmd, byte[] data) {
		int len = data.length + 10;
		byte[] f = new byte[len];
		f[0] = f[1] = f[2] = (byte) 0xff;
		f[3] = (byte) (len >> 8);
		f[4] = (byte) len;
		f[5] = (byte) (cmd >> 8);
		f[6] = (byte) cmd;
		System.arraycopy(data, 0, f, 7, data.length);
		for (int i = 3; i < len - 3; i++)
			f[len - 3] += f[i];
		f[len - 2] = f[len - 1] = (byte) 0xfe;
		return f;
	}

	static String name(byte[] recData) {
		// Offset 14 skips the 14-byte header. 30 bytes is 15 UTF-16LE characters, the length the
		// server writes.
		return new String(recData, 14, 30, StandardCharsets.UTF_16LE).trim();
	}

	static String idNumber(byte[] recData) {
		// 136 = 14 + 61 × 2, where the server puts the ID number. 36 bytes is its 18 characters.
		return new String(recData, 136, 36, StandardCharsets.UTF_16LE).trim();
	}
}
