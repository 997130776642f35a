package com.torlenex.app.plugin.pdfexport;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import com.getcapacitor.Logger;

/**
 * Delegates to another adapter and reports the end of printing or a write failure through callbacks.
 */
class PrintDocumentAdapterWrapper extends PrintDocumentAdapter {
    private final PrintDocumentAdapter delegate;
    private final Runnable onFinishCallback;
    private final Runnable onFailureCallback;
    private boolean writeFailed = false;


    public PrintDocumentAdapterWrapper(PrintDocumentAdapter delegate, Runnable onFinishCallback, Runnable onFailureCallback) {
        this.delegate = delegate;
        this.onFinishCallback = onFinishCallback;
        this.onFailureCallback = onFailureCallback;
    }


    /**
     * Layout passes through unchanged, so the web content alone decides the page count.
     */
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Only exceptions thrown by the delegate's onWrite are caught; failures it reports through
        // callback.onWriteFailed never reach onFailureCallback.
        try {
            delegate.onWrite(pages, destination, cancellationSignal, callback);
        } catch (Exception e) {
            Logger.error("Error during PDFExport/printing", e);
            writeFailed = true;
            onFailureCallback.run();
            callback.onWriteFailed(e.getMessage());
        }
    }

    /**
     * The framework calls this when the job ends, cancelled ones included, so the finish callback
     * fires then too, after the delegate is released, unless the failure callback already ran.
     */
    @Override
    public void onFinish() {
        delegate.onFinish();
        if (!writeFailed) {
            onFinishCallback.run();
        }
    }
}
