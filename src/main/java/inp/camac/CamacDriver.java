/*
 * Keeps, per driver, arrays indexed by crate number 0..255: the Crate objects created so far and a
 * mask of stations whose LAMs are enabled, while a static table holds one driver per class name.
 * loadDriver builds a subclass by reflection and runs init before storing it. getCrate runs
 * initCrate before wrapping a crate number in a Crate. Subclasses pass incoming LAMs to onLAM,
 * which routes one to the Module at that station if its mask bit is set.
 */
package inp.camac;

import java.io.IOException;
import java.util.Hashtable;

abstract public class CamacDriver {
private static Hashtable drivers = new Hashtable();
    final int MAXCRATES = 256;
    Crate crates[] = new Crate[MAXCRATES];
    int LAMmasks[] = new int[MAXCRATES];
    abstract public void C(int crateN) throws IOException;
    abstract public void I(int crateN, boolean inhibit) throws IOException;
    abstract public void Z(int crateN) throws IOException;
    abstract public void close(int crateN);
    void enableLAM(int crateN, int N, boolean enable) throws IOException {
	if ((crateN < 0) || (crateN >= crates.length))
	    throw new IllegalArgumentException("Invalid Crate N="+crateN);
	if ((N < 1) || (N > 24))
	    throw new IllegalArgumentException("Invalid N="+N);
	// Station N sets bit N-1, e.g. N=3 gives 0x4; the whole updated mask for the crate, not just
	// this bit, is then handed to setLAMMask.
	int mask = 1<<(N-1);
        if (enable) LAMmasks[crateN] |= mask;
        else LAMmasks[crateN] &= ~mask;
	setLAMMask(crateN,LAMmasks[crateN]);
    }
    abstract public void executeNAF(int crateN, int N, int A, int F, int data[], int bits, Module dest) throws IOException;
    public Crate getCrate(int crateN) throws IOException {
	if ((crateN < 0) || (crateN >= crates.length))
	    throw new IllegalArgumentException("Invalid Crate N="+crateN);
	// A crate is created and initialised on first request only; later calls return the same
	// object. It is kept only after initCrate succeeds, so a refused crate is refused again.
	if (crates[crateN] == null) {
    	    LAMmasks[crateN] = 0;
		    initCrate(crateN);
    	    crates[crateN] = new Crate(this, crateN);
	    }
	return crates[crateN];
    }
    abstract public void init() throws IOException;
    abstract public void initCrate(int crateN) throws IOException;
    public static CamacDriver loadDriver(String driverName) throws Exception {
	// A second call with the same name returns the stored instance; a driver whose init throws is
	// not stored, so the next call tries again.
	CamacDriver driver = (CamacDriver) drivers.get(driverName);
	if (driver == null) {
    	    driver = (CamacDriver)ClassLoader.getSystemClassLoader().loadClass(driverName).newInstance();
	    driver.init();
	    drivers.put(driverName, driver);
	}
	return driver;
    }
    public void onLAM(int crateN, int N) {
	if ((crateN < 0) || (crateN >= crates.length)) return;
	if (crates[crateN] == null) return;
	if ((LAMmasks[crateN] & (1<<(N-1))) != 0) {
	    // A LAM from an empty station is dropped.
	    Module module = crates[crateN].getModule(N);
	    if (module != null) module.fireLAM();
	}
    }
    abstract public void setLAMMask(int crateN, int mask) throws IOException;
}
