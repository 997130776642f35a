/*
 * Unlike WebView, whose print adapter renders the page's content, this adapter always reports one
 * page and writes a one-page PDF holding only the page's address in Helvetica, whatever pages are
 * asked for.
 */
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web view's print renderer, which Robolectric's WebView does not have: it keeps
 * the rest of Robolectric's WebView, and createPrintDocumentAdapter gives an adapter that lays the
 * page out as one page and writes a small PDF of it, naming the page's address.
 */
@Implements(WebView.class)
public class WebViewPrintRenderer extends ShadowWebView {

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        final String url = getUrl();
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                    LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                    WriteResultCallback callback) {
                // Mils to points.
                int width = attributes.getMediaSize().getWidthMils() * 72 / 1000;
                int height = attributes.getMediaSize().getHeightMils() * 72 / 1000;
                String text = "BT /F1 12 Tf 36 " + (height - 48) + " Td (" + url.replaceAll("[()\\\\]", "\\\\$0") + ") Tj ET";
                String[] objects = {
                        "<</Type/Catalog/Pages 2 0 R>>",
                        "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                        "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + width + " " + height
                                + "]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                        "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream",
                        "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
                StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
                StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
                for (int i = 0; i < objects.length; i++) {
                    xref.append(String.format("%010d 00000 n \n", pdf.length()));
                    pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
                }
                int start = pdf.length();
                pdf.append(xref).append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                        .append(start).append("\n%%EOF\n");
                try {
                    // The spooler owns the destination and closes it.
                    new FileOutputStream(destination.getFileDescriptor()).write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
                    callback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }
}
