/*
 * Carries the CC232 byte protocol over the serial port named from the crate number, so crate 0
 * opens COM1. sendNAF writes a command under the object lock and waits. The port's event callbacks
 * assemble the reply in byteReceived, and dataReady copies it and wakes the waiter. A byte tagged
 * as LAM starts a thread that reads the LAM word through the driver and reports each set bit. Line
 * errors from serialEvent are OR-ed into the same status word and end the wait early.
 */
package inp.camac.cc232;

import inp.camac.CamacDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

class SerialConnectionCC232 implements SerialPortEventListener, Runnable {
	CommPortIdentifier id;
	SerialPort port;
	OutputStream out;
	InputStream in;
	CamacDriver driver;
	int crateN;
	Thread th;
	/**
	 * The top two bits of each byte are its tag: FIRST opens a command, NEXT and LAST carry data,
	 * and LAM marks a LAM notice. NOQ through FRAME are bits of the status word.
	 */
	static final int LAST = 0x80, NEXT = 0, FIRST = 0xC0, LAM = 0x40, REQUEST = 0x40, NOQ = 1, NOX = 2, PROTOCOL = 4, TIMEOUT = 8, OVERRUN = 0x10, PARITY = 0x20, BREAK = 0x40, FRAME = 0x80;
	private int rdata, rexq, data = 0, exq = 0, ptr = 0;
	private boolean first = true;
	//-----------------------------------------------------------
	SerialConnectionCC232(int crateN, CamacDriver driver) throws IOException {
		this.crateN = crateN;
		this.driver = driver;
	 	String name = "COM" + (crateN + 1);
	 	try {
			 id = CommPortIdentifier.getPortIdentifier(name);
			 port = (SerialPort) id.open(this.getClass().getName(), 2000);
			 port.setSerialPortParams(57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_EVEN);
			 port.addEventListener(this);
			 out = port.getOutputStream();
			 in = port.getInputStream();
			 port.notifyOnDataAvailable(true);
			 port.notifyOnBreakInterrupt(true);
			 port.notifyOnFramingError(true);
			 port.notifyOnParityError(true);
			 port.notifyOnOverrunError(true);
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 		// A port that opened but could not be set up is released.
	 		if (port != null) port.close();
	 		throw new IOException(e.getMessage());
	 	}
	}
	//-----------------------------------------------------------
	private void byteReceived(int cmd) {
		switch (cmd & 0xC0) {
			case LAM:
			    processLAM();
				return;
			case LAST:
			case NEXT:
				if (first) {
					data = ptr= 0;
					// The first reply byte holds status in its low three bits; the XOR flips the
					// two lowest, e.g. a byte ending in 011 adds neither NOQ nor NOX.
					exq|= (cmd & 7) ^ 3;
					first = false;
				} else {
					// Later bytes add six data bits each, lowest first: the second byte fills bits
					// 0..5, the third 6..11.
					data |= (cmd & 0x3F) << ptr;
					ptr+= 6;
				}
				if ((cmd & 0xC0) == LAST) {
					dataReady();
					return;
				}
				// acknowledge so the crate sends the next byte
				try {
					out.write(REQUEST);
				} catch (Exception e) {}
				return;
		}
		System.out.println(Integer.toString(cmd & 255, 16));
	}
	//-----------------------------------------------------------
	public void close() {
		if (port != null) {
			try {
				out.close();
			} catch (IOException ie) {}
			try {
				in.close();
			} catch (IOException ie) {}
			port.close();
			id = null;
			out = null;
			in = null;
			port = null;
		}
	}
	//-----------------------------------------------------------
	private synchronized void dataReady() {
		rdata = data;
		rexq = exq;
		exq = 0;
		first = true;
	 	notify();
	}
	//-----------------------------------------------------------
	private void processLAM() {
		// A separate thread is needed because readLAMs goes back through sendNAF, which waits for
		// a reply that only this event callback delivers.
		th = new Thread(this);
		th.start();
	}
	//-----------------------------------------------------------
	public void run() {
	    try {
		    int lams = ((DriverCC232)driver).readLAMs(crateN);
		    for (int i=0; i<24; i++)
			    if (((lams >> i) & 1) != 0)
				    driver.onLAM(crateN, i+1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//-----------------------------------------------------------
	synchronized public int sendNAF(int N, int A, int F, int dataLen, int[] data) throws IOException {
		F &= 0x3F;
		A &= 0x3F;
		out.write(N&0x3F | FIRST);
		out.write(A);
		rexq = TIMEOUT;
		if ((F & 8) != 0)
			out.write(F | LAST);
		else
			if ((F & 0x10) != 0) {
				out.write(F | ((dataLen == 0)?LAST:NEXT));
				// Data leaves six bits per byte, lowest first, with the last chunk tagged LAST, so
				// 24 bits take four bytes; data[0] is shifted down here and, on a normal return,
				// then set to the last received data.
				while (dataLen > 0) {
					int c = data[0] & 63;
					data[0]>>= 6;
					dataLen-= 6;
					out.write(c | ((dataLen > 0)?NEXT:LAST));
				}
			} else
				out.write(F | LAST);
		try {
		 	// Waits at most one second; a timeout returns with rexq still TIMEOUT.
		 	wait(1000);
		} catch (InterruptedException ie) {
			return TIMEOUT;
		}
		data[0] = rdata;
		return rexq;
	}
	//-----------------------------------------------------------
	public void serialEvent(SerialPortEvent ev) {
		switch (ev.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				byte[] b = new byte[20];
			 	try {
					while (in.available() > 0) {
						int i = in.read(b, 0, 20);
						for (int j=0; j<i; j++)
							byteReceived(b[j]);
					}
			 	} catch (IOException e) {}
				break;
			case SerialPortEvent.BI:
				exq|= BREAK;
				break;
			case SerialPortEvent.FE:
				exq|= FRAME;
				break;
			case SerialPortEvent.OE:
				exq|= OVERRUN;
				break;
			case SerialPortEvent.PE:
				exq|= PARITY;
				break;
		}
		// Any flag from TIMEOUT upward, e.g. a parity error, ends a pending wait at once with that
		// status.
		if ((exq & 0xF8) != 0) {
			dataReady();
		}
	}
	//-----------------------------------------------------------
}
