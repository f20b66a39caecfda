package inp.camac.cc232;

import inp.camac.CamacDriver;
import inp.camac.Module;

import java.io.IOException;

public class DriverCC232 extends CamacDriver {
	final int MAXCRATES = 4;
	SerialConnectionCC232[] connections = new SerialConnectionCC232[MAXCRATES];
	boolean[] currentI = new boolean[MAXCRATES];
	String[] errors = {
	        "No Q ",
	        "No X",
	        "Synchronization error",
	        "Timeout error",
	        "Overrun error",
	        "Parity error",
	        "Break detected",
            "Frame error"
	};
	//-------------------------------------------
	public void C(int crateN) throws IOException {
		int[] data = new int[1];
		// With inhibit on this writes 5, otherwise 4.
		data[0] = (currentI[crateN])?5:4;
		executeNAF(crateN, 0, 2, 16, data, 24, null);
	}
	//-------------------------------------------
	public void I(int crateN, boolean inhibit) throws IOException {
		int[] data = new int[1];
		data[0] = (inhibit)?1:0;
		// Recorded before the write, so it stays set even if the command fails.
		currentI[crateN] = inhibit;
		executeNAF(crateN, 0, 2, 16, data, 24, null);
	}
	//-------------------------------------------
	public void Z(int crateN) throws IOException {
		int[] data = new int[1];
		data[0] = 2|(currentI[crateN]?1:0);
		executeNAF(crateN, 0, 2, 16, data, 24, null);
	}
	//-------------------------------------------
	private void checkErr(int eq, Module dest, int F) throws IOException {
		String errstr = "";
		// Bits 2..7 (synchronization, timeout and line errors) always raise an exception; No Q (bit 0)
		// and No X (bit 1) only when the module requires them.
		for (int i=7; i>=0; i--) {
			if (((eq >> i) & 1) != 0) {
				// other errors are always reported, missing Q/X only when the module requires them
				if (i >= 2) {
					errstr = errstr + errors[i] + "\n";
					continue;
				}
				if (dest == null) {
					continue;
				}
				// Example: eq=1 is skipped when mustHaveQ(F) is false; eq=3 with both required
				// adds two lines and throws.
				if (!(dest.mustHaveQ(F) && (i == 0)) && !(dest.mustHaveX(F) && (i == 1))) {
					continue;
				}
				errstr = errstr + errors[i] + "\n";
			}
		}
		if (errstr.length() == 0) {
			return;
		}
		throw new IOException(errstr);
	}
	//-------------------------------------------
	public void close() {
		for (int i=0; i<MAXCRATES; i++) {
			close(i);
		}
	}
	//-------------------------------------------
	public void close(int crateN) {
		if (connections[crateN] == null) {
			return;
		}
		connections[crateN].close();
		connections[crateN] = null;
	}
	//-------------------------------------------
	public synchronized void executeNAF(int crateN, int N, int A, int F, int[] data, int bits, Module dest) throws IOException {
		int[] tmp = new int[1];
		if (data != null)
			for (int i=0; i<data.length; i++) {
				tmp[0] = data[i];
				// Each word is its own command; data[i] is replaced by the reply only after
				// checkErr passes, so on an error that word and the later ones keep their values.
				checkErr(connections[crateN].sendNAF(N, A, F, bits, tmp), dest, F);
				data[i] = tmp[0];
			}
		else {
			// Without a data array no data bits are sent and the reply word is discarded.
			checkErr(connections[crateN].sendNAF(N, A, F, 0, tmp), dest, F);
		}
	}
	//-------------------------------------------
	public void init() throws IOException {
	}
	//-------------------------------------------
	public void initCrate(int crateN) throws IOException {
		if ((crateN >= MAXCRATES) || (crateN < 0)) {
			throw new IOException("Invalid crate number");
		}
		if (connections[crateN] != null) {
			throw new IOException("Crate already opened");
		}
		connections[crateN] = new SerialConnectionCC232(crateN, this);
		// All 24 LAMs are enabled at the controller, then pending LAMs are read out; a crate that
		// fails here is closed again, so it can be opened later.
		try {
			setLAMMask(crateN, 0xFFFFFF);
			readLAMs(crateN);
		} catch (IOException e) {
			close(crateN);
			throw e;
		}
	}
	public int readLAMs(int crateN) throws IOException {
		int[] data = new int[1];
		// SerialConnectionCC232.run reads the returned word as one bit per station, bit 0 for N=1.
		executeNAF(crateN, 0, 1, 0, data, 24, null);
		return data[0];
	}
	//-------------------------------------------
	public void setLAMMask(int crateN, int mask) throws IOException {
		int[] data = new int[1];
		data[0] = mask;
		executeNAF(crateN, 0, 0, 16, data, 24, null);
	}
	//-------------------------------------------
}
