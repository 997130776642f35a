/*
 * Checks the PdfExport plugin's print call end to end through the bridge and the test spooler, and
 * separately how PrintDocumentAdapterWrapper reports a delegate whose write throws.
 */
package com.torlenex.app.plugin.pdfexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import com.torlenex.app.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfExportTest {

    @Test
    public void printWritesThePageAndResolvesZero() throws Exception {
        // The filename becomes the print job name, and the test spooler writes a job named report
        // to target/report.pdf.
        File file = new File("target", "report.pdf");
        // Deleted first so a file left by an earlier run cannot pass the check.
        file.delete();

        assertEquals(0, WebPage.call(WebPage.startApp(), "PdfExport", "print", "{\"filename\":\"report\"}")
                .getJSONObject("data").getInt("value"));
        // Only the PDF header is checked, not the page content.
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF-"));
    }

    @Test
    public void aThrowingWriteRunsTheFailureCallbackOnlyAndTellsTheSpooler() {
        final List<String> events = new ArrayList<>();
        // Its onLayout does nothing and its onWrite throws before touching the destination, so
        // null can be passed as the destination below.
        PrintDocumentAdapter delegate = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                    LayoutResultCallback callback, Bundle extras) {
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                    WriteResultCallback callback) {
                throw new IllegalStateException("no page");
            }

            @Override
            public void onFinish() {
                events.add("delegate finished");
            }
        };
        // The two callbacks record which outcome the wrapper reports.
        PrintDocumentAdapterWrapper wrapper = new PrintDocumentAdapterWrapper(delegate,
                () -> events.add("finished"), () -> events.add("failed"));

        wrapper.onWrite(new PageRange[]{PageRange.ALL_PAGES}, null, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFailed(CharSequence error) {
                        events.add("write failed: " + error);
                    }
                });
        // onFinish must still reach the delegate after a failed write.
        wrapper.onFinish();

        // Order matters: the failure callback runs before the spooler's onWriteFailed, which
        // receives the exception's message, and the finished callback never runs.
        assertEquals(Arrays.asList("failed", "write failed: no page", "delegate finished"), events);
    }
}
