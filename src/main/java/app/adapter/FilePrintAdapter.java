/*
 * Hands an existing file to the Android print framework unchanged. onLayout answers first, with
 * document info named after the file. onWrite then streams the file's bytes into the descriptor
 * the print system supplies. No rendering or page splitting happens here.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePrintAdapter extends
PrintDocumentAdapter {

    private Context context;


    private File file;
    public FilePrintAdapter(Context context,File file){
        this.context=context;
        this.file = file;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle extras) {
        // A cancelled layout must still be reported through the callback; returning with no
        // callback would leave the print job waiting.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Otherwise return a print document info.
        PrintDocumentInfo info = new PrintDocumentInfo
                .Builder(file.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // The page count is never set, so it stays unknown to the framework. Passing true marks
        // the layout as changed on every call.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {

        InputStream input = null;
        OutputStream output = null;

        try {

            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[1024];
            int bytesRead;

            // read returns -1 at end of file. For example, a 2500-byte file is copied as 1024,
            // 1024 and 452 bytes before the loop stops.
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }

            // Reports all pages as written, whatever range was requested, because the whole file
            // was copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

        } catch (FileNotFoundException ee){
            // Both catch branches pass the exception's text to the framework as the failure
            // reason; a missing file is handled the same way.
            callback.onWriteFailed(ee.toString());
        } catch (Exception e) {
            callback.onWriteFailed(e.toString());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
