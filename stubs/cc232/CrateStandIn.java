/*
 * Stand-in for a CC232 crate controller and its CAMAC crate, for machines that have no such device.
 * It speaks the controller's protocol, as inp.camac.cc232 defines it, on a pty made by socat whose
 * other end is linked as /dev/COM<n+1> for crate n. The stations named at its start hold a register
 * module (F0-F7 read and F16-F23 write a 24-bit register per A); a station number typed on its
 * standard input raises that station's LAM.
 * Start: java -cp "target/classes:target/lib/*" cc232.CrateStandIn <crate> <station>...
 */
package cc232;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class CrateStandIn implements Runnable {
	// The controller's LAM mask and its last control word (bit 0 Inhibit, bit 1 Z, bit 2 C).
	public volatile int mask, control;
	// A controller that is off answers nothing.
	public volatile boolean off;
	private int pending;
	private boolean[] present = new boolean[25];
	private int[][] registers = new int[25][64];
	private int[] reply = new int[0];
	private int replyPtr;
	// A LAM byte has gone out and the host has not yet read the LAMs.
	private boolean signalled;
	private InputStream in;
	private OutputStream out;
	private FileOutputStream hold;
	//-----------------------------------------------------------
	public CrateStandIn(int crateN, int... stations) throws IOException, InterruptedException {
		for (int n : stations)
			present[n] = true;
		String link = "/dev/COM" + (crateN + 1);
		new File(link).delete();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "-").start();
		while (!new File(link).exists()) {
			if (!socat.isAlive())
				throw new IOException("socat could not make " + link);
			Thread.sleep(10);
		}
		// Holding the pty open keeps the link usable while the host closes the port and opens it again.
		hold = new FileOutputStream(link);
		in = socat.getInputStream();
		out = socat.getOutputStream();
		Thread th = new Thread(this);
		th.setDaemon(true);
		th.start();
	}
	//-----------------------------------------------------------
	public static void main(String[] args) throws Exception {
		int[] stations = new int[args.length - 1];
		for (int i=1; i<args.length; i++)
			stations[i-1] = Integer.parseInt(args[i]);
		CrateStandIn crate = new CrateStandIn(Integer.parseInt(args[0]), stations);
		System.out.println("CC232 stand-in for crate " + args[0] + " on /dev/COM" + (Integer.parseInt(args[0]) + 1));
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = lines.readLine()) != null)
			if (line.trim().length() > 0)
				crate.raiseLAM(Integer.parseInt(line.trim()));
	}
	//-----------------------------------------------------------
	public synchronized void raiseLAM(int N) throws IOException {
		pending |= 1 << (N-1);
		System.out.println("LAM raised at station " + N);
		signalLAM();
	}
	//-----------------------------------------------------------
	private void signalLAM() throws IOException {
		// Never inside a reply.
		if (!signalled && ((pending & mask) != 0) && (replyPtr >= reply.length)) {
			signalled = true;
			send(0x40);
		}
	}
	//-----------------------------------------------------------
	public void run() {
		int b, state = 0, N = 0, A = 0, F = 0, data = 0, shift = 0;
		try {
			while ((b = in.read()) >= 0) {
				if (off)
					continue;
				if (b == 0x40) {
					sendNext();
				} else if ((b & 0xC0) == 0xC0) {
					N = b & 0x3F;
					state = 1;
				} else if (state == 1) {
					A = b & 0x3F;
					state = 2;
				} else if (state >= 2) {
					if (state == 2) {
						F = b & 0x3F;
						data = shift = 0;
					} else {
						data |= (b & 0x3F) << shift;
						shift += 6;
					}
					state = 3;
					// Bit 7 marks the last byte of a command.
					if ((b & 0x80) != 0) {
						execute(N, A, F, data);
						state = 0;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	//-----------------------------------------------------------
	private synchronized void execute(int N, int A, int F, int data) throws IOException {
		int qx = 3, value = 0;
		if (N == 0) {
			if ((A == 0) && (F == 16)) {
				mask = data;
				System.out.println("LAM mask " + Integer.toHexString(data));
			} else if ((A == 1) && (F == 0)) {
				value = pending & mask;
				pending &= ~value;
				signalled = false;
				System.out.println("LAM read-out " + Integer.toHexString(value));
			} else if ((A == 2) && (F == 16)) {
				control = data;
				System.out.println("Control word " + data);
				// Z or C clears every module's registers and pending LAMs.
				if ((data & 6) != 0) {
					registers = new int[25][64];
					pending = 0;
				}
			}
		} else if ((N <= 24) && present[N]) {
			if (F < 8)
				value = registers[N][A];
			else if ((F >= 16) && (F < 24))
				registers[N][A] = data;
		} else {
			qx = 0;
		}
		// A read answers 24 bits in 6-bit groups after the status; the last byte has top bits 10.
		if (F < 8)
			reply = new int[] {qx, value & 0x3F, (value >> 6) & 0x3F, (value >> 12) & 0x3F, 0x80 | ((value >> 18) & 0x3F)};
		else
			reply = new int[] {0x80 | qx};
		replyPtr = 0;
		sendNext();
	}
	//-----------------------------------------------------------
	private synchronized void sendNext() throws IOException {
		if (replyPtr < reply.length) {
			send(reply[replyPtr++]);
			signalLAM();
		}
	}
	//-----------------------------------------------------------
	private void send(int b) throws IOException {
		out.write(b);
		out.flush();
	}
}
