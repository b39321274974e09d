package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public class QrCodeBitmapFactory {

    public Bitmap createQrBitmap(Context context, String data) throws b.b.c.t {
        b.b.c.w.b_2 result;

        try {
            b.b.c.j writer = new b.b.c.j();

            b.b.c.a_2 format = b.b.c.a_2.DATA_MATRIX;

            result = writer.a(data, b.b.c.a_2.QR_CODE, 156, 156, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.g();
        int h = result.e();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.b(x, y) ? context.getResources().getColor(R.color.QRCodeBlackColor) : context.getResources().getColor(R.color.QRCodeWhiteColor);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, 156, 0, 0, w, h);
        return bitmap;
    }
}
