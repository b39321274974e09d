/*
 * Turns a string into a QR code bitmap. ZXing encodes the string into a 156 by 156 bit matrix.
 * Each set module becomes the QR black resource colour and each clear one the QR white colour.
 * Input that encode rejects with IllegalArgumentException returns null, while a WriterException
 * reaches the caller.
 */
package se.branefen.gpsorienteringrun;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public class QrCodeBitmapFactory {

    public Bitmap createQrBitmap(Context context, String data) throws WriterException {
        BitMatrix result;

        try {
            MultiFormatWriter writer = new MultiFormatWriter();

            BarcodeFormat format = BarcodeFormat.DATA_MATRIX;

            // IllegalArgumentException from encode is the only case mapped to a null result below.
            result = writer.encode(data, BarcodeFormat.QR_CODE, 156, 156, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row: in a 156-wide matrix the point x=3, y=2 lands at index
            // 2*156+3 = 315, the layout setPixels reads with stride w.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? context.getResources().getColor(R.color.QRCodeBlackColor) : context.getResources().getColor(R.color.QRCodeWhiteColor);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
