/*
 * Exposes two plugin methods to JavaScript: one returns its "value" argument unchanged, the other
 * prints the app's web view through the system print dialog. Printing wraps the web view's
 * document adapter so the pending call gets a numeric status, and the filename serves as both
 * adapter and job name.
 */
package com.torlenex.app.plugin.pdfexport;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class PdfExport extends Plugin {
    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.success(ret);
    }

    @PluginMethod
    public void print(final PluginCall call) {
        String jobName = call.getString("filename");
        Logger.info("PdfExport: Print got called with filename", jobName);

        Context activity = getActivity();
        final WebView webView = getBridge().getWebView();
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // Margins are given in mils, so 10 is one hundredth of an inch; resolution is 600 by 600
        // dots per inch.
        final PrintAttributes attributes = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(new PrintAttributes.Margins(10, 10, 10, 5))
            .build();

        // WebView calls such as creating the print adapter must run on the main thread, so both
        // the adapter and the print request are made inside this runnable.
        getBridge().executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The call is resolved with 0 once printing finishes, or -1 when writing the document fails
                PrintDocumentAdapterWrapper pda = new PrintDocumentAdapterWrapper(webView.createPrintDocumentAdapter(jobName), new Runnable() {
                    @Override
                    public void run() {
                        JSObject ret = new JSObject();
                        ret.put("value", 0);
                        call.success(ret);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        JSObject ret = new JSObject();
                        ret.put("value", -1);
                        // Failure is still delivered through success, so callers must check for -1
                        // rather than expect a rejection.
                        call.success(ret);
                    }
                });
                printManager.print(jobName, pda, attributes);
            }
        });
    }
}
