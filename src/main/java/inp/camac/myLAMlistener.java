/*
 * Example listener that prints the source module's name, its station position and the event time
 * to standard output.
 */
package inp.camac;

import java.util.Date;

class myLAMlistener implements LAMlistener {
//-------------------------------------------
public void onLAM(LAMevent evt) {
    System.out.println("LAM in Module"+evt.getSource().getModuleName()+" position="+evt.getN()+"   "+new Date(evt.getWhen()));
}
//-------------------------------------------
}
