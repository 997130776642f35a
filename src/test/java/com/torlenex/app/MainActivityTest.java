/*
 * Starts MainActivity with no device owner and sends an echo call to each of the Kiosk and
 * PdfExport plugins through the bridge; a reply from each shows both plugins are registered at
 * start.
 */
package com.torlenex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersBothPluginsOnTheBridge() throws Exception {
        MainActivity activity = WebPage.startApp();

        assertEquals("hi", WebPage.call(activity, "Kiosk", "echo", "{\"value\":\"hi\"}")
                .getJSONObject("data").getString("value returning"));
        assertEquals("x", WebPage.call(activity, "PdfExport", "echo", "{\"value\":\"x\"}")
                .getJSONObject("data").getString("value"));
    }
}
