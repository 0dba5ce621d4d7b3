/*
 * Drives IDNRSocket.ReadIDC with the chunks a card reader would hand over, against a SamvServer
 * serving on a daemon thread at a free loopback port, and checks the return codes, the reply bytes
 * and the decoded name and ID number. One IDNRSocket and one reply buffer serve every call within
 * a test, so each call sees what earlier calls left behind. The After hook closes the server
 * socket, which makes accept throw and ends the serve loop.
 */
package QUAMEZA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android_serialport_api.sample.Util;
import samv.SamvServer;

@RunWith(RobolectricTestRunner.class)
public class IDNRSocketTest {
	private static final String NAME = "ZHANG SAN";
	private static final String ID = "110101199003071234";
	private final IDNRSocket idc = new IDNRSocket();
	private final byte[] reply = new byte[12];
	private SamvServer samv;

	@After
	public void closeSamv() throws Exception {
		if (samv != null)
			samv.server.close();
	}

	/**
	 * Port 0 lets the system pick a free port, which is read back for ReadIDC.
	 */
	private int startSamv(boolean redirect, boolean plain) throws Exception {
		samv = new SamvServer(0, redirect, NAME, ID, plain);
		Thread t = new Thread(samv::serve);
		t.setDaemon(true);
		t.start();
		return samv.server.getLocalPort();
	}

	private int hand(int port, byte[] chunk) throws Exception {
		return idc.ReadIDC("127.0.0.1", port, chunk, chunk.length, reply);
	}

	/**
	 * Index 1 is the 5012 chunk, so the first 9 reply bytes right after it are saved before later
	 * calls overwrite reply.
	 */
	private int[] readCard(int port, byte[] replyAfter5012) throws Exception {
		byte[][] chunks = ReadCardExample.readerChunks();
		int[] codes = new int[chunks.length];
		for (int i = 0; i < chunks.length; i++) {
			codes[i] = hand(port, chunks[i]);
			if (i == 1)
				System.arraycopy(reply, 0, replyAfter5012, 0, 9);
		}
		return codes;
	}

	@Test
	public void framingJoinsPiecesAndRestartsAfterOverflow() throws Exception {
		int closedPort;
		// Binding and then closing a socket leaves a port with nothing listening.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		byte[] f5001 = ReadCardExample.frame02(0x5001, new byte[34]);
		byte[] head = new byte[8];
		byte[] rest = new byte[f5001.length - 8];
		System.arraycopy(f5001, 0, head, 0, 8);
		System.arraycopy(f5001, 8, rest, 0, rest.length);
		assertEquals(0x7000, hand(closedPort, head));
		// A chunk of 0x58a + 5 bytes following the partial head is expected to give 0x70f0, and
		// the next head gives 0x7000 again, so the buffered bytes start over.
		assertEquals(0x70f0, hand(closedPort, new byte[0x58a + 5]));
		assertEquals(0x7000, hand(closedPort, head));
		// the whole frame reached ReadIDCStep5001, whose dispatcher does not answer
		assertEquals(0x7001, hand(closedPort, rest));
		// The frame is 34 + 7 = 41 bytes, so byte 39 is its XOR check; flipping one bit there
		// breaks the check.
		f5001[39] ^= 1;
		assertEquals(0, hand(closedPort, f5001));
	}

	@Test
	public void readsCardThroughRedirectAndReportsMaskedId() throws Exception {
		byte[] after5012 = new byte[9];
		int[] codes = readCard(startSamv(true, false), after5012);
		assertArrayEquals(new int[] { 0x5001, 0x5012, 0x5022, 0x6002, 0, 0x6013 }, codes);
		assertEquals("501200840000089000", Util.bytesToHexString(after5012));
		assertEquals(NAME, ReadCardExample.name(idc.recData));
		assertEquals(ID, ReadCardExample.idNumber(idc.recData));
		// The 6000 report reaches the server after ReadIDC has returned, so this polls up to 100
		// times at 20 ms intervals.
		for (int i = 0; i < 100 && samv.report == null; i++)
			Thread.sleep(20);
		assertEquals("1101011990****1234", new String(samv.report, 8, 18, StandardCharsets.US_ASCII));
	}

	@Test
	public void readsPlainCardOnDispatcherConnection() throws Exception {
		int[] codes = readCard(startSamv(false, true), new byte[9]);
		assertArrayEquals(new int[] { 0x5001, 0x5012, 0x5022, 0x6002, 0, 0x6013 }, codes);
		assertEquals("aaaaaa966905080000900100", Util.bytesToHexString(idc.recData).substring(0, 24));
		assertEquals(NAME, ReadCardExample.name(idc.recData));
		assertEquals(ID, ReadCardExample.idNumber(idc.recData));
		// Without redirect no report is expected, and its absence can only be checked after a
		// pause.
		Thread.sleep(200);
		assertNull(samv.report);
	}

	@Test
	public void cardMessageInPiecesIsJoinedAndAStoppedRestFails() throws Exception {
		for (boolean plain : new boolean[] { true, false }) {
			closeSamv();
			int port = startSamv(!plain, plain);
			// The card message is written in three pieces 50 ms apart, and ReadIDC must join them.
			samv.pieces = 3;
			samv.pieceGapMillis = 50;
			assertEquals(0x6013, readCard(port, new byte[9])[5]);
			assertEquals(ID, ReadCardExample.idNumber(idc.recData));
			byte check = 0;
			// The plain message ends at byte 1294 with the XOR of bytes 5 to 1293, so the XOR over
			// 5 to 1294 is zero only if recData holds it unchanged.
			for (int i = 5; plain && i < 1295; i++)
				check ^= idc.recData[i];
			assertEquals(0, check);
			samv.pieces = 2;
			// Two pieces 600 ms apart give 0x7005 instead of 0x6013.
			samv.pieceGapMillis = 600;
			assertEquals(0x7005, readCard(port, new byte[9])[5]);
		}
	}

	@Test
	public void repeated5001DuringReadAsksToCheckNetwork() throws Exception {
		int port = startSamv(false, false);
		byte[] f5001 = ReadCardExample.frame02(0x5001, new byte[34]);
		assertEquals(0x5001, hand(port, f5001));
		assertEquals(0x7117, hand(port, f5001));
		assertEquals(0x7117, hand(port, f5001));
		assertEquals(0x7118, hand(port, f5001));
	}
}
