/*
 * Turns text into a screen-width bitmap and writes bitmaps to JPEG files. renderText lays the text
 * out with a StaticLayout and sizes the bitmap to at least the screen height, on a white
 * background. saveBitmap compresses a bitmap into the app's folder on external storage and returns
 * the path, or null if writing fails.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draw text image in bitmap
 */
public class TextImageRenderer {

    public Bitmap renderText(final String text, float textSize) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(DisplayUtils.spToPx(textSize));
        textPaint.setTextAlign(Paint.Align.LEFT);

        // ascent is negative, so this is the ascent's size plus 3 px. For example, ascent -30 and
        // descent 8 give 33 here and a line height of 44, and 5 lines give a text height of 230.
        int textStartY = (int) (-textPaint.ascent() + 3);
        int textStartX = 20;
        // The text keeps a 20 px margin on each side of the screen width.
        int textWidth = DisplayUtils.getScreenWidth() - 2 * textStartX;
        StaticLayout layout = new StaticLayout(text, 0, text.length(), textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
        final int lineCount = layout.getLineCount();
        final int lineHeight = (int) (textStartY + textPaint.descent() + 3);
        int textHeight = lineCount * lineHeight + 10;

        int screenHeight = DisplayUtils.getScreenHeight();
        // center the text vertically when it is shorter than the screen
        int offsetY = screenHeight > textHeight ? (screenHeight - textHeight) / 2 : lineHeight;
        // With a 1920 px screen and 230 px of text, the offset is 845 and the bitmap is 1920 tall.
        // Text taller than the screen gets its own height and starts one line height down.
        Bitmap bitmap = Bitmap.createBitmap(DisplayUtils.getScreenWidth(), Math.max(textHeight, screenHeight), Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // RGB_565 has no alpha, so the whole bitmap is painted white before the black text is
        // drawn.
        canvas.drawPaint(paint);

        canvas.translate(textStartX, offsetY);
        layout.draw(canvas);
        return bitmap;
    }

    public static String saveBitmap(Bitmap image, String filename) {
        String root = Environment.getExternalStorageDirectory() + "/" + AppUtil.getUserApkFolderName();
        File myDir = new File(root);
        myDir.mkdirs();

        FileOutputStream out;
        String filepath = null;
        try {
            // An existing file of the same name is overwritten.
            filepath = myDir.toString() + "/" + filename + ".jpg";
            out = new FileOutputStream(filepath);
            BufferedOutputStream os;
            os = new BufferedOutputStream(out);
            try {
                // JPEG quality 30 trades detail for a small file. Closing the buffered stream in
                // finally also closes the file stream beneath it.
                image.compress(Bitmap.CompressFormat.JPEG, 30, os);
                os.flush();
            } finally {
                os.close();
            }
        } catch (FileNotFoundException e) {
            Log.w("TAG", "Error saving image file: " + e.getMessage());
            // Any write failure is logged, and null tells the caller that no file path is
            // available.
            filepath = null;
        } catch (IOException e) {
            Log.w("TAG", "Error saving image file: " + e.getMessage());
            filepath = null;
        }
        return filepath;
    }

}
