/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: it hands the
 * real port work on to jSerialComm and holds only the members that this project calls.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	// The values are jSerialComm's own, so they go to the port as they are.
	public static final int DATABITS_8 = 8,
		STOPBITS_2 = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS,
		PARITY_EVEN = com.fazecast.jSerialComm.SerialPort.EVEN_PARITY;
	private static final int[] TYPES = {SerialPortEvent.DATA_AVAILABLE, SerialPortEvent.BI, SerialPortEvent.FE, SerialPortEvent.OE, SerialPortEvent.PE};
	private com.fazecast.jSerialComm.SerialPort port;
	// The event types whose notifyOn... flag is on.
	private volatile int notify = 0;
	//-----------------------------------------------------------
	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}
	//-----------------------------------------------------------
	public void addEventListener(final SerialPortEventListener listener) {
		// Unlike javax.comm, which throws TooManyListenersException when a port already has a
		// listener, this stub makes no such check.
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				int all = 0;
				for (int type : TYPES) all |= type;
				return all;
			}
			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent ev) {
				for (int type : TYPES)
					if ((ev.getEventType() & notify & type) != 0)
						listener.serialEvent(new SerialPortEvent(type));
			}
		});
	}
	//-----------------------------------------------------------
	public void close() {
		port.closePort();
	}
	//-----------------------------------------------------------
	public InputStream getInputStream() {
		return port.getInputStream();
	}
	//-----------------------------------------------------------
	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}
	//-----------------------------------------------------------
	public void notifyOnBreakInterrupt(boolean enable) {
		setNotify(SerialPortEvent.BI, enable);
	}
	//-----------------------------------------------------------
	public void notifyOnDataAvailable(boolean enable) {
		setNotify(SerialPortEvent.DATA_AVAILABLE, enable);
	}
	//-----------------------------------------------------------
	public void notifyOnFramingError(boolean enable) {
		setNotify(SerialPortEvent.FE, enable);
	}
	//-----------------------------------------------------------
	public void notifyOnOverrunError(boolean enable) {
		setNotify(SerialPortEvent.OE, enable);
	}
	//-----------------------------------------------------------
	public void notifyOnParityError(boolean enable) {
		setNotify(SerialPortEvent.PE, enable);
	}
	//-----------------------------------------------------------
	private synchronized void setNotify(int type, boolean enable) {
		notify = (enable) ? (notify | type) : (notify & ~type);
	}
	//-----------------------------------------------------------
	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws IOException {
		// javax.comm reports parameters it cannot set with UnsupportedCommOperationException,
		// while this stub throws IOException instead.
		if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
			throw new IOException("Cannot set the parameters of port " + port.getSystemPortName());
	}
}
