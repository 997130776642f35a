import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the system print spooler, a host part that Robolectric does not have.
 * PrintManager.print drives the adapter it is given as the spooler does: onStart, onLayout with the
 * job's attributes, onWrite of all pages into target/[job name].pdf, then onFinish, which a failed
 * layout or write also ends in. A device would hand that file on to a printer.
 */
@Implements(PrintManager.class)
public class PrintSpooler {

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, cancellationSignal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                write(new File("target", printJobName + ".pdf"), documentAdapter, cancellationSignal);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                documentAdapter.onFinish();
            }
        }, new Bundle());
        return null;
    }

    private static void write(File file, PrintDocumentAdapter documentAdapter, CancellationSignal cancellationSignal) {
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, cancellationSignal,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            documentAdapter.onFinish();
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            documentAdapter.onFinish();
                        }
                    });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
