package inp.camac;

import static org.junit.jupiter.api.Assertions.*;

import cc232.CrateStandIn;
import inp.camac.cc232.DriverCC232;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of the library through the CC232 driver and the crate stand-in. The driver caches itself
 * and its crates for the whole JVM: crate 0 is shared, crate 1 is only opened, crate 2 only closed.
 */
class CamacTest {
static final String DRIVER = "inp.camac.cc232.DriverCC232";
static CrateStandIn standIn0, standIn1, standIn2;
static CamacDriver drv;
static Crate crate;
static Module module = new Module();
//-------------------------------------------
@BeforeAll
static void start() throws Exception {
    standIn0 = new CrateStandIn(0, 2);
    standIn1 = new CrateStandIn(1, 2);
    standIn2 = new CrateStandIn(2, 2);
    drv = CamacDriver.loadDriver(DRIVER);
    crate = drv.getCrate(0);
    crate.addModule(module, 2);
}
//-------------------------------------------
@AfterAll
static void stop() {
    ((DriverCC232)drv).close();
}
//-------------------------------------------
@Test
void loadsOneDriverPerName() throws Exception {
    // The same name gives back the cached driver, not a new one.
    assertSame(drv, CamacDriver.loadDriver(DRIVER));
    assertThrows(ClassNotFoundException.class, () -> CamacDriver.loadDriver("inp.camac.NoSuchDriver"));
}
//-------------------------------------------
@Test
void opensCrates0to3Only() throws Exception {
    assertSame(drv.getCrate(1), drv.getCrate(1));
    assertEquals(0xFFFFFF, standIn1.mask);
    // Asked twice: a refused crate number must fail the same way on every call, not only the
    // first.
    for (int i=0; i<2; i++)
	assertEquals("Invalid crate number", assertThrows(IOException.class, () -> drv.getCrate(4)).getMessage());
    // Numbers like -1 and 256 fail as bad arguments, while 4 fails as an IOException.
    assertThrows(IllegalArgumentException.class, () -> drv.getCrate(-1));
    assertThrows(IllegalArgumentException.class, () -> drv.getCrate(256));
}
//-------------------------------------------
@Test
void datawayCommandsKeepInhibit() throws IOException {
    int data[] = {0x123456};
    // The value written to A3 must be gone after Z, as checked at the end.
    module.AF(3, 16, data);
    crate.I(true);
    crate.Z();
    // 3 is Inhibit (bit 0) plus Z (bit 1): Z keeps Inhibit set.
    assertEquals(3, standIn0.control);
    crate.C();
    // 5 is Inhibit plus C; Z no longer shows.
    assertEquals(5, standIn0.control);
    crate.I(false);
    assertEquals(0, standIn0.control);
    module.AF(3, 0, data);
    assertEquals(0, data[0]);
}
//-------------------------------------------
@Test
void placesAndRemovesModules() {
    Module m = new Module();
    crate.addModule(m, 3);
    assertSame(m, crate.getModule(3));
    assertSame(crate, m.getCrate());
    assertThrows(IllegalArgumentException.class, () -> crate.addModule(new Module(), 3));
    assertThrows(IllegalArgumentException.class, () -> crate.addModule(new Module(), 0));
    assertThrows(IllegalArgumentException.class, () -> crate.addModule(new Module(), 25));
    assertThrows(IllegalArgumentException.class, () -> crate.getModule(25));
    assertSame(m, crate.removeModule(3));
    assertNull(crate.getModule(3));
    assertNull(m.getCrate());
    crate.addModule(m, 3);
    assertSame(m, crate.removeModule(m));
    assertNull(crate.getModule(3));
    assertNull(crate.removeModule(m));
}
//-------------------------------------------
@Test
void moduleCommandsCarry24Bits() throws IOException {
    int data[] = new int[1];
    // Every one of the 24 data bits must go out and come back alone.
    for (int i=0; i<24; i++) {
	data[0] = 1 << i;
	module.AF(0, 16, data);
	module.AF(0, 0, data);
	assertEquals(1 << i, data[0]);
    }
    // An array goes out one value at a time: the last one written stays, and each read lands in place.
    module.AF(1, 16, new int[] {5, 6, 7});
    int read[] = {-1, -1};
    module.AF(1, 0, read);
    assertArrayEquals(new int[] {7, 7}, read);
    int detached[] = {9};
    // A module in no crate throws nothing and leaves its data as it was.
    new Module().AF(0, 16, detached);
    assertEquals(9, detached[0]);
}
//-------------------------------------------
@Test
void missingQandXRaiseOnlyWhenRequired() throws IOException {
    Module strict = new Module();
    crate.addModule(strict, 5);
    try {
	String msg = assertThrows(IOException.class, () -> strict.AF(0, 0, new int[1])).getMessage();
	assertTrue(msg.contains("No X") && msg.contains("No Q"), msg);
    } finally {
	crate.removeModule(strict);
    }
    Module noX = new Module() {
	// Only Q is demanded when X is not required.
	public boolean mustHaveX(int F) { return false; }
    };
    crate.addModule(noX, 5);
    try {
	String msg = assertThrows(IOException.class, () -> noX.AF(0, 0)).getMessage();
	assertEquals("No Q", msg.trim());
    } finally {
	crate.removeModule(noX);
    }
    // With no module at the station, nothing requires Q or X.
    crate.executeNAF(5, 0, 0, new int[1], 24);
}
//-------------------------------------------
@Test
void lamReachesListenersOfMaskedStations() throws Exception {
    BlockingQueue<LAMevent> events = new LinkedBlockingQueue<LAMevent>();
    LAMlistener listener = events::add;
    module.addLAMlistener(listener);
    try {
	// Station N maps to mask bit N-1, so station 2 is bit 1.
	assertEquals(1 << 1, standIn0.mask);
	standIn0.raiseLAM(2);
	// Listeners are called on another thread, so the event is awaited.
	LAMevent evt = events.poll(5, TimeUnit.SECONDS);
	assertNotNull(evt);
	assertEquals(2, evt.getN());
	assertSame(module, evt.getSource());
	// Only the last listener to leave takes the station out of the mask.
	LAMlistener other = events::add;
	module.addLAMlistener(other);
	module.removeLAMlistener(other);
	assertEquals(1 << 1, standIn0.mask);
    } finally {
	module.removeLAMlistener(listener);
    }
    assertEquals(0, standIn0.mask);
}
//-------------------------------------------
@Test
void lamOfModulesOutsideACrate() throws Exception {
    BlockingQueue<LAMevent> events = new LinkedBlockingQueue<LAMevent>();
    LAMlistener listener = events::add;
    Module m = new Module();
    // A module in no crate keeps no listener, so its first listener in a crate still enables its LAM.
    assertThrows(NullPointerException.class, () -> m.addLAMlistener(listener));
    crate.addModule(m, 1);
    m.addLAMlistener(listener);
    module.addLAMlistener(listener);
    // 3 is the bits of stations 1 and 2.
    assertEquals(3, standIn0.mask);
    // Station 1 keeps its mask bit once its module is gone; its LAM is dropped and station 2's,
    // read out with it, still arrives.
    crate.removeModule(m);
    synchronized (standIn0) {
	standIn0.raiseLAM(1);
	standIn0.raiseLAM(2);
    }
    LAMevent evt = events.poll(5, TimeUnit.SECONDS);
    assertNotNull(evt);
    assertSame(module, evt.getSource());
    module.removeLAMlistener(listener);
    // m goes back only so that removing its last listener clears station 1's mask bit.
    crate.addModule(m, 1);
    m.removeLAMlistener(listener);
    crate.removeModule(m);
}
//-------------------------------------------
@Test
void closedCrateOpensAgain() throws Exception {
    Crate crate2 = drv.getCrate(2);
    // getCrate has already opened crate 2.
    assertEquals("Crate already opened", assertThrows(IOException.class, () -> drv.initCrate(2)).getMessage());
    drv.close(2);
    // A controller that does not answer times out, and the crate stays closed.
    standIn2.off = true;
    assertEquals("Timeout error", assertThrows(IOException.class, () -> drv.initCrate(2)).getMessage().trim());
    standIn2.off = false;
    drv.initCrate(2);
    // The crate object from before the close works again once the crate is reopened.
    crate2.Z();
    // 2 is Z alone: Inhibit is off after reopening.
    assertEquals(2, standIn2.control);
}
//-------------------------------------------
}
