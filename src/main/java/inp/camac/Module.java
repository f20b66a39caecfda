/*
 * Base for a module placed at one station: AF sends an N-A-F command for its own position through
 * Crate.executeNAF, and does nothing while N is not positive or no crate is set. The first added
 * listener enables the station's LAM, and removing the last one disables it. The driver later
 * calls fireLAM, which gives one shared event to each listener in turn. Subclasses override the
 * capability methods to change the data width and the Q/X rules.
 */
package inp.camac;

import java.io.IOException;
import java.util.Vector;

public class Module {
private Vector listeners = new Vector();
private int N;
private Crate crate;
private String name = "Abstract Module";
//-------------------------------------------
public void AF(int A, int F) throws IOException {
    if ((N > 0) && (crate != null)) {
	crate.executeNAF(N, A, F, null, 0);
    }
}
//-------------------------------------------
public void AF(int A, int F, int[] data) throws IOException {
    if ((N > 0) && (crate != null)) {
	// The data length is passed only when bit 3 of F is clear: F=16 gives 24 bits, F=8 gives 0.
	crate.executeNAF(N, A, F, data, ((F&8) == 0)?dataBits():0);
    }
}
//-------------------------------------------
public void addLAMlistener(LAMlistener listener) throws IOException {
    // enableLAM calls the crate directly, so the first listener must be added after the module is
    // placed in a crate.
    if (listeners.size() == 0)
	enableLAM(true);
    listeners.addElement(listener);
}
//-------------------------------------------
public int dataBits() {
    return 24;
}
//-------------------------------------------
private void enableLAM(boolean enable) throws IOException {
    crate.enableLAM(N,enable);
    if (isF24F26supported()) AF(0, (enable)?26:24);
}
//-------------------------------------------
protected void fireLAM() {
    LAMevent evt = new LAMevent(N, this);
    // Vector methods lock the same object, so adding or removing a listener waits until delivery
    // finishes.
    synchronized(listeners) {
	for (int i=0; i<listeners.size(); i++) {
	    LAMlistener listener = (LAMlistener)listeners.elementAt(i);
	    listener.onLAM(evt);
	}
    }
}
//-------------------------------------------
public Crate getCrate() {
    return crate;
}
//-------------------------------------------
public String getModuleName() {
    return name;
}
//-------------------------------------------
public int getN() {
    return N;
}
//-------------------------------------------
public boolean isF24F26supported() {
    return false;
}
//-------------------------------------------
public boolean isF8supported() {
    return false;
}
//-------------------------------------------
public boolean mustHaveQ(int F) {
    return true;
}
//-------------------------------------------
public boolean mustHaveX(int F) {
    return true;
}
//-------------------------------------------
public void removeLAMlistener(LAMlistener listener) throws IOException {
    listeners.removeElement(listener);
    if (listeners.size() == 0) enableLAM(false);
}
//-------------------------------------------
protected void setCrate(Crate cr) {
    crate = cr;
}
//-------------------------------------------
public void setModuleName(String newName) {
    name = newName;
}
//-------------------------------------------
protected void setN(int n) {
    N = n;
}
//-------------------------------------------
}
