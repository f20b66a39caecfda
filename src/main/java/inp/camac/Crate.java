/*
 * Holds the modules placed in one crate's 24 stations and forwards crate operations to the owning
 * driver with this crate's number added. The add and remove methods keep each module's crate
 * reference and position in step with its slot, which Module.AF checks before it sends anything.
 */
package inp.camac;

import java.io.IOException;

public class Crate {
private Module modules[] = new Module[24];
private int crateN = -1;
private CamacDriver driver;
//-------------------------------------------
Crate(CamacDriver drv, int crate_N) {
    driver = drv;
    crateN = crate_N;
}
//-------------------------------------------
public void C() throws IOException {
    driver.C(crateN);
}
//-------------------------------------------
public void I(boolean inh) throws IOException {
    driver.I(crateN, inh);
}
//-------------------------------------------
public void Z() throws IOException {
    driver.Z(crateN);
}
//-------------------------------------------
public void addModule(Module module, int N) {
    if ((N < 1)||(N > 24))
	throw new IllegalArgumentException("Invalid N="+N+", must be from 1 to 24");
    if (modules[N-1] != null)
	throw new IllegalArgumentException("Position "+N+" already have module");
    modules[N-1] = module;
    module.setCrate(this);
    module.setN(N);
}
//-------------------------------------------
void enableLAM(int N, boolean enable) throws IOException {
    driver.enableLAM(crateN, N, enable);
}
//-------------------------------------------
public void executeNAF(int N, int A, int F, int data[], int bits) throws IOException {
    // modules[N-1] is read without a range check, so N below 1 or above 24 throws
    // ArrayIndexOutOfBoundsException; an empty slot passes null, which DriverCC232 treats as
    // needing neither Q nor X.
    driver.executeNAF(crateN,N,A,F,data,bits,modules[N-1]);
}
//-------------------------------------------
public Module getModule(int N) {
    if ((N < 1) || (N > 24))
	throw new IllegalArgumentException("Invalid N="+N+", must be from 1 to 24");
    return modules[N-1];
}
//-------------------------------------------
public Module removeModule(int N) {
    if ((N < 1) || (N > 24))
	throw new IllegalArgumentException("Invalid N="+N+", must be from 1 to 24");
    Module mod = modules[N-1];
    // Removing from an empty slot is not an error and returns null.
    if (mod != null) {
	mod.setCrate(null);
	mod.setN(-1);
        modules[N-1] = null;
    }
    return mod;
}
//-------------------------------------------
public Module removeModule(Module module) {
    // Matches by reference and clears the first slot holding the module; null means it was in
    // none.
    for (int n=0; n<24; n++) {
	if (module == modules[n]) {
	    modules[n] = null;
	    module.setCrate(null);
	    module.setN(-1);
	    return module;
	}
    }
    return null;
}
}
