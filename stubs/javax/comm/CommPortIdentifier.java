/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: it hands the
 * real port work on to jSerialComm and holds only the members that this project calls.
 */
package javax.comm;

import java.io.IOException;

public class CommPortIdentifier {
	private String name;
	//-----------------------------------------------------------
	private CommPortIdentifier(String name) {
		this.name = name;
	}
	//-----------------------------------------------------------
	public static CommPortIdentifier getPortIdentifier(String name) {
		// Unlike javax.comm, an unknown name throws no NoSuchPortException here.
		return new CommPortIdentifier(name);
	}
	//-----------------------------------------------------------
	/**
	 * The name goes to jSerialComm as it is: COM1 is COM1 on Windows and /dev/COM1 on Linux.
	 */
	public SerialPort open(String owner, int timeout) throws IOException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort(0))
			throw new IOException("Cannot open port " + name);
		return new SerialPort(port);
	}
}
