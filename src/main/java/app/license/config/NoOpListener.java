/*
 * Implements d.a.a.a.b_2 with an empty a, so every event passed in is ignored, and the constructor
 * keeps nothing.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

/**
 * No operation listener
 */
public class NoOpListener implements d.a.a.a.b_2 {
    public NoOpListener(MainActivity activity) {
    }

    @Override
    public void a(d.a.a.a.g event) {
        //do nothing
    }
}
