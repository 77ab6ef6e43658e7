/*
 * Makes image thumbnails on disk and decodes large pictures at a reduced sample size. Both
 * thumbnail methods get a Bitmap, either a video's first frame through MediaMetadataRetriever or a
 * sampled decode of a picture, and pass it to writeThumbnail. writeThumbnail shrinks it to fit the
 * box and compresses it into the output file. Failures never throw: they show only as an output
 * file that does not exist.
 */
package com.zenlavik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Thumbnails made on the phone and sampled decoding of large pictures.
 */
public class ImageUtils {

    /**
     * Writes a thumbnail of the video's first frame, scaled to fit w x h, to out and returns out.
     * Callers test the result's exists(): when no frame can be read, out is not written.
     */
    public static File createVideoThumbnail(File out, String path, int w, int h, Bitmap.CompressFormat format, int quality) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any failure to open the source or read a frame leaves frame null, which writeThumbnail
        // turns into an unwritten file.
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (Exception e) {
            frame = null;
        } finally {
            try {
                // Released in finally so the native retriever is freed on both paths; a failure
                // while releasing is ignored.
                retriever.release();
            } catch (Exception e) {
                // nothing to do
            }
        }
        return writeThumbnail(out, frame, w, h, format, quality);
    }

    /**
     * Writes a thumbnail of the picture, scaled to fit w x h, to out and returns out. Callers test
     * the result's exists(): when the picture cannot be decoded, out is not written.
     */
    public static File createImageThumbnail(File out, String path, int w, int h, Bitmap.CompressFormat format, int quality) {
        return writeThumbnail(out, decodeSampledBitmap(path, w, h), w, h, format, quality);
    }

    /**
     * Decodes the picture with the largest power-of-two inSampleSize that keeps it at least
     * w x h. Returns null when it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        // Example: a 4000 x 3000 picture for a 640 x 480 box. 2000 x 1500 fits, 1000 x 750 fits
        // and 500 x 375 does not, so sampleSize is 4 and the decode is 1000 x 750. sampleSize
        // stays 1 when halving once would already go below the box.
        while (options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static File writeThumbnail(File out, Bitmap bitmap, int w, int h, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return out;
        }
        // The smaller ratio makes both sides fit; e.g. 1000 x 750 into 320 x 320 gives 0.32 and so
        // 320 x 240. A ratio of 1 or more keeps the bitmap as it is, so thumbnails are never
        // enlarged.
        float ratio = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        Bitmap thumb = bitmap;
        if (ratio < 1) {
            // Math.max keeps each side at least one pixel for very thin pictures.
            thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        }
        FileOutputStream stream = null;
        try {
            // the thumbnail folder is made on first use
            out.getParentFile().mkdirs();
            stream = new FileOutputStream(out);
            // A refused compress closes the stream here and nulls it, so the finally block does
            // not close it again, and then deletes the partial file.
            if (!thumb.compress(format, quality, stream)) {
                stream.close();
                stream = null;
                out.delete();
            }
        } catch (Exception e) {
            // Any failure while writing deletes the file, so callers never see a partial thumbnail
            // as an existing one.
            out.delete();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    out.delete();
                }
            }
        }
        return out;
    }
}
