/*
 * The start example: boots MainApplication from the manifest under Robolectric, brings up the
 * React context through the JS stand-in and prints the native modules and view managers that the
 * app registered. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.galterel.attevents.jsruntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        JsApp js = new JsApp(RuntimeEnvironment.getApplication());
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Native modules: " + String.join(", ", js.moduleNames()));
        System.out.println("View managers: " + String.join(", ", js.viewManagerNames()));
        js.close();
    }
}
