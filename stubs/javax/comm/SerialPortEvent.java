/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: it hands the
 * real port work on to jSerialComm and holds only the members that this project calls.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPort;

public class SerialPortEvent {
	// Each type is the jSerialComm event (or events) that it stands for.
	public static final int DATA_AVAILABLE = SerialPort.LISTENING_EVENT_DATA_AVAILABLE,
		BI = SerialPort.LISTENING_EVENT_BREAK_INTERRUPT,
		FE = SerialPort.LISTENING_EVENT_FRAMING_ERROR,
		OE = SerialPort.LISTENING_EVENT_FIRMWARE_OVERRUN_ERROR | SerialPort.LISTENING_EVENT_SOFTWARE_OVERRUN_ERROR,
		PE = SerialPort.LISTENING_EVENT_PARITY_ERROR;
	private int eventType;
	//-----------------------------------------------------------
	SerialPortEvent(int eventType) {
		this.eventType = eventType;
	}
	//-----------------------------------------------------------
	public int getEventType() {
		return eventType;
	}
}
