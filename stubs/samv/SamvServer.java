/*
 * Stand-in for the dispatcher and the SAMV decoding server that IDNRSocket talks to.
 * It is not the real security server and decodes no card: it answers each frame that
 * IDNRSocket sends as IDNRSocket's checks expect, and serves the one card it is given.
 * Start: java stubs/samv/SamvServer.java PORT redirect|direct NAME IDNUMBER [plain]
 */
package samv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SamvServer {
	public final ServerSocket server;
	private final boolean redirect;
	private final boolean plain;
	private final String name;
	private final String idNumber;
	private final SecureRandom random = new SecureRandom();
	/** The data of the last 6000 report. */
	public volatile byte[] report;
	/** The card message is written in this many pieces, with this pause between them. */
	public volatile int pieces = 1, pieceGapMillis;

	public SamvServer(int port, boolean redirect, String name, String idNumber, boolean plain) throws IOException {
		this.server = new ServerSocket(port);
		this.redirect = redirect;
		this.name = name;
		this.idNumber = idNumber;
		this.plain = plain;
	}

	public static void main(String[] args) throws Exception {
		SamvServer samv = new SamvServer(Integer.parseInt(args[0]), "redirect".equals(args[1]), args[2], args[3],
				args.length > 4 && "plain".equals(args[4]));
		System.out.println("SAMV stand-in on port " + samv.server.getLocalPort() + ", " + args[1]);
		samv.serve();
	}

	public void serve() {
		try {
			while (true) {
				Socket client = server.accept();
				new Thread(() -> handle(client)).start();
			}
		} catch (IOException e) {
			System.out.println("SAMV stand-in closed: " + e.getMessage());
		}
	}

	private void handle(Socket client) {
		try (Socket c = client) {
			c.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			while (true) {
				byte[] head = new byte[5];
				in.readFully(head);
				byte[] f = new byte[((head[3] & 0xff) << 8) | (head[4] & 0xff)];
				System.arraycopy(head, 0, f, 0, 5);
				in.readFully(f, 5, f.length - 5);
				int cmd = ((f[5] & 0xff) << 8) | (f[6] & 0xff);
				System.out.printf("%s: %04X, %d bytes%n", c.getRemoteSocketAddress(), cmd, f.length);
				byte[] answer = answer(c, cmd, f);
				if (answer != null) {
					out.write(answer);
					out.flush();
				}
			}
		} catch (Exception e) {
			System.out.println("connection ended: " + e);
		}
	}

	private byte[] answer(Socket c, int cmd, byte[] f) throws Exception {
		switch (cmd) {
		case 0x50A0:
			if (!redirect)
				return frame(0x50A0, new byte[] { (byte) 0x90, 0 });
			byte[] where = new byte[22];
			System.arraycopy(c.getLocalAddress().getAddress(), 0, where, 0, 4);
			where[4] = (byte) (server.getLocalPort() >> 8);
			where[5] = (byte) server.getLocalPort();
			return frame(0x50A0, where);
		case 0x5001:
		case 0x5022:
			byte[] challenge = new byte[8];
			random.nextBytes(challenge);
			return frame(cmd, challenge);
		case 0x5012:
			return frame(0x5012, new byte[] { 0, (byte) 0x84, 0, 0, 8 });
		case 0x6002:
			return frame(0x6002, new byte[] { (byte) 0x90, 0 });
		case 0x6A1A:
		case 0x6013:
			byte[] m = cardMessage();
			for (int i = 0, step = (m.length + pieces - 1) / pieces; i < m.length; i += step) {
				if (i > 0)
					Thread.sleep(pieceGapMillis);
				c.getOutputStream().write(m, i, Math.min(step, m.length - i));
			}
			return null;
		case 0x6000:
			byte[] data = new byte[f.length - 10];
			System.arraycopy(f, 7, data, 0, data.length);
			System.out.println("report: " + new String(data, 8, 18, StandardCharsets.US_ASCII));
			report = data;
			return null;
		default:
			return null;
		}
	}

	/** ff ff ff, length, command, data, low byte of the sum of bytes 4 .. len-4, fe fe. */
	static byte[] frame(int cmd, byte[] data) {
		int len = data.length + 10;
		byte[] f = new byte[len];
		f[0] = f[1] = f[2] = (byte) 0xff;
		f[3] = (byte) (len >> 8);
		f[4] = (byte) len;
		f[5] = (byte) (cmd >> 8);
		f[6] = (byte) cmd;
		System.arraycopy(data, 0, f, 7, data.length);
		for (int i = 4; i < len - 3; i++)
			f[len - 3] += f[i];
		f[len - 2] = f[len - 1] = (byte) 0xfe;
		return f;
	}

	/** Header, 256 bytes of UTF-16LE text, a 1024-byte photo block, then the key or one check byte. */
	private byte[] cardMessage() throws Exception {
		char[] text = new char[128];
		java.util.Arrays.fill(text, ' ');
		name.getChars(0, Math.min(name.length(), 15), text, 0);
		idNumber.getChars(0, Math.min(idNumber.length(), 18), text, 61);
		byte[] body = new byte[1280];
		System.arraycopy(new String(text).getBytes(StandardCharsets.UTF_16LE), 0, body, 0, 256);
		byte[] m = new byte[plain ? 1295 : 1423];
		byte[] head = { (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, (byte) (plain ? 0x08 : 0x88),
				0, 0, (byte) 0x90, 0x01, 0, 0x04, 0 };
		System.arraycopy(head, 0, m, 0, 14);
		if (plain) {
			System.arraycopy(body, 0, m, 14, 1280);
			for (int i = 5; i < 1294; i++)
				m[1294] ^= m[i];
			return m;
		}
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		random.nextBytes(key);
		random.nextBytes(iv);
		// IDNRSocket encrypts the block under this key and IV, which gives the text back
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		System.arraycopy(cipher.doFinal(body), 0, m, 14, 1280);
		for (int k = 0; k < 16; k++) {
			m[1294 + 8 * k] = (byte) (0xff - key[k]);
			m[1295 + 8 * k] = (byte) (0xff - iv[k]);
		}
		return m;
	}
}
