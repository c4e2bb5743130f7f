// Stand-in for the phone maker's framework library exception com.htc.lib0.a (a name the library
// hides), which no registry serves: thrown when a maker-only system API can't be reached.
package com.htc.lib0;

public class a extends Exception {

    public a() {
        super();
    }

    public a(String message) {
        super(message);
    }
}
