/*
 * Carries one LAM notice to listeners: the station position, the source module and the
 * System.currentTimeMillis time taken at construction.
 */
package inp.camac;

public class LAMevent {
public int N;
public Module source;
public long when;
//-------------------------------------------
public LAMevent(int n, Module s) {
    source = s;
    when = System.currentTimeMillis();
    N = n;
}
//-------------------------------------------
public int getN() { return N; }
//-------------------------------------------
public Module getSource() { return source; }
//-------------------------------------------
public long getWhen() { return when; }
//-------------------------------------------
}
