/*
 * Replacement for the Java Communications API (javax.comm), which no registry serves: it hands the
 * real port work on to jSerialComm and holds only the members that this project calls.
 */
package javax.comm;

public interface SerialPortEventListener {
	public void serialEvent(SerialPortEvent ev);
}
