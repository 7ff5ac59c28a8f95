// Plain stand-in for com.tencent.smtt.sdk.TbsReaderView: the served tbssdk 44286 keeps the class but its constructor always throws ("Current SDK not support TbsReaderView.").
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The document reader view, on Android's own PdfRenderer: {@link #preOpen} accepts PDF files,
 * {@link #openFile} shows the first page of the file named by "filePath" (or, where the page can't
 * be drawn, the file's name).
 */
public class TbsReaderView extends FrameLayout {
    public static final String KEY_FILE_PATH = "filePath";
    public static final String KEY_TEMP_PATH = "tempPath";

    /** What the reader reports; this stand-in reports nothing. */
    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    private final ReaderCallback callback;
    private String openedPath;

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context.getApplicationContext());
        this.callback = callback;
    }

    /** True for the file types this reader shows (pdf). */
    public boolean preOpen(String ext, boolean b) {
        return "pdf".equalsIgnoreCase(ext);
    }

    public void openFile(Bundle bundle) {
        openedPath = bundle == null ? null : bundle.getString(KEY_FILE_PATH);
        removeAllViews();
        if (openedPath == null) return;
        File file = new File(openedPath);
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd);
             PdfRenderer.Page page = renderer.openPage(0)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(bitmap);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } catch (IOException | RuntimeException | LinkageError e) { // LinkageError: a host without PdfRenderer's native parts
            TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            name.setText(file.getName());
            addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** The file shown last, or null. */
    public String getOpenedPath() {
        return openedPath;
    }

    public void onStop() {
        removeAllViews();
    }
}
