/*
 * Callback that Module.fireLAM invokes for each registered listener.
 */
package inp.camac;

public interface LAMlistener {
public void onLAM(LAMevent evt);
}
