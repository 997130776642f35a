/*
 * Starts the Capacitor bridge activity and registers the Kiosk and PdfExport plugins with init
 * during onCreate, so their plugin methods can be called from the web layer.
 */
package com.torlenex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.torlenex.app.plugin.kiosk.Kiosk;
import com.torlenex.app.plugin.pdfexport.PdfExport;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the Bridge
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            // Additional plugins you've installed go here
            add(Kiosk.class);
            add(PdfExport.class);
        }});
    }

}
