/*
 * Manual exercise of the CC232 driver: main opens crate 0, places a plain Module at station 2,
 * sends Z, C and I, registers a printing LAM listener and starts four threads on the same module.
 */
package inp.camac;

public class test extends Thread{
Module module;
//-------------------------------------------
public test(Module module){
    this.module = module;
}
//-------------------------
public static void main(String[] args) {
    try {
	//Configuring Crate
	CamacDriver drv = CamacDriver.loadDriver("inp.camac.cc232.DriverCC232");
	Crate crate = drv.getCrate(0);
	Module module1 = new Module();
	crate.addModule(module1, 2);
	crate.Z();
	crate.C();
	crate.I(true);

	//initialize LAMs
	myLAMlistener myLAML =new myLAMlistener();
	module1.addLAMlistener(myLAML);

	//run test
	Thread t1 = new test(module1);
	Thread t2 = new test(module1);
	Thread t3 = new test(module1);
	Thread t4 = new test(module1);
	t1.start(); t2.start(); t3.start(); t4.start();
    } catch (Exception e) {
	e.printStackTrace();
    }
}
//-------------------------------------------
public void run() {
    int data[] = new int[1];
    try {
    int i;
    while(true) {
	for (i=0; i<24; i++) {
	    // Each pass writes a single set bit, from 1 to 0x800000, with F=16, then reads A=0 back
	    // with F=0 into the same array and prints any mismatch.
	    data[0] = 1 << i;
	    //I can't be sure that other thread
	    //not write its data in same port
	    synchronized(module) {
		module.AF(0, 16, data);
		module.AF(0, 0, data);
	    }
	    if (data[0] != (1<<i))
		System.out.println("Write:"+Integer.toString(1<<i, 16)+" Read:"+Integer.toString(data[0], 16));
	}
    }
    } catch (Exception e) {
	e.printStackTrace();
    }
}
//-------------------------------------------
}
