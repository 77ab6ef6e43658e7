/*
 * Plays a media URL with one MediaPlayer drawn on a child SurfaceView and reports state changes to
 * a VideoViewListener. open builds or resets the player and prepares it asynchronously.
 * preparedListener then records the video size and posts startTask after the caching delay, and
 * startPlayback starts the player, calls onPrepared and begins progressTask, which reports the
 * position every half second while playing. Pause, completion, errors and stop cancel the pending
 * tasks, and release drops the player so a later play(String) builds a new one. The surface
 * callbacks attach or detach the display, whichever of the player and the surface comes first.
 */
package com.zenlavik.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Video view that plays a URL (file, http or rtsp) through MediaPlayer onto a SurfaceView child
 * and reports to a VideoViewListener. All player work and every callback run on the main thread;
 * play(String) and stop() may be called from any thread.
 */
public class FNVideoView extends FrameLayout {
    /** Fit the picture inside the view, keeping its aspect ratio. */
    private static final int SURFACE_BEST_FIT = 0;
    /**
     * Delay in ms between onProgress reports.
     */
    private static final int PROGRESS_INTERVAL = 500;

    /**
     * A main-looper handler that runs the start and progress tasks, the work posted by runOnMain
     * and the PixelCopy callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceView surfaceView;
    /**
     * Lets open attach the display only when a surface exists, and lets clearDraw draw only on a
     * live surface.
     */
    private boolean surfaceReady;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next open or release; seekTo and the resume in play() require
     * it.
     */
    private boolean prepared;
    /**
     * volatile because isPlaying and takeSnapShotAddr read it from other threads while the main
     * thread writes it.
     */
    private volatile boolean playing;
    private VideoViewListener listener;
    /**
     * The default of 0 starts playback as soon as the source is prepared.
     */
    private int networkCaching = 0;
    private int hardwareAcceleration = -1;
    private int surfaceType = SURFACE_BEST_FIT;
    /**
     * Set from the player in onPrepared and on size changes; while either side is 0, onMeasure
     * lets the surface fill the view.
     */
    private int videoWidth;
    private int videoHeight;

    public FNVideoView(Context context) {
        super(context);
        init(context);
    }

    public FNVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The black background shows around the surface when best fit leaves bars.
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                // When the player was opened before the surface existed, the display is attached
                // here instead.
                if (player != null)
                    player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                // The holder's surface is gone, so the player is detached from it.
                if (player != null)
                    player.setDisplay(null);
            }
        });
        // onMeasure replaces MATCH_PARENT with an exact size for the surface.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnFNVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    /**
     * Opens url and starts it once prepared and the network caching time has passed; the
     * listener then gets onPrepared. A player already open is reset and reused.
     */
    public void play(final String url) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Off the main thread this is posted, so a stop() posted after it from another
                // thread still runs after the open.
                open(url);
            }
        });
    }

    /**
     * Resumes a paused or completed source: start, onPrepared, progress reports again.
     */
    public void play() {
        // Without prepared the resume is skipped; a player still preparing starts later through
        // startTask.
        if (player != null && prepared && !playing) {
            // Cancels a pending delayed start so startPlayback does not run twice.
            handler.removeCallbacks(startTask);
            startPlayback();
        }
    }

    public void pause() {
        if (player != null && playing) {
            // Acts only in the playing state; progress reports stop until play() resumes.
            player.pause();
            playing = false;
            handler.removeCallbacks(progressTask);
            if (listener != null)
                listener.onPaused(this);
        }
    }

    /**
     * Releases the player, then the listener gets onStopped. Without a player nothing happens.
     */
    public void stop() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // On a released or never-opened view nothing happens, so onStopped is never sent
                // twice.
                if (player != null) {
                    release();
                    if (listener != null)
                        listener.onStopped(FNVideoView.this);
                }
            }
        });
    }

    public void seekTo(long ms) {
        // Before onPrepared the seek is dropped; the long is cut to int milliseconds.
        if (player != null && prepared)
            player.seekTo((int) ms);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Paints the surface black, so the last frame does not stay. The surface can only be drawn on
     * when no player holds it (after stop or an error); lockCanvas answers null otherwise.
     */
    public void clearDraw() {
        if (surfaceReady) {
            SurfaceHolder holder = surfaceView.getHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.BLACK);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 0 fits the picture inside the view keeping its aspect ratio; any other value (the callers
     * use 3) stretches it over the whole view.
     */
    public void setSurfaceType(int type) {
        surfaceType = type;
        // requestLayout makes onMeasure resize the surface under the new type.
        requestLayout();
    }

    public int getNetworkCaching() {
        return networkCaching;
    }

    /**
     * Time in ms the player waits after prepare before it starts, so a stream has data in hand.
     */
    public void setNetworkCaching(int ms) {
        networkCaching = ms;
    }

    public int getHardwareAcceleration() {
        return hardwareAcceleration;
    }

    /**
     * 0 is off, any other value (the callers use -1, automatic) is on. MediaPlayer picks its
     * decoders itself, so the value only decides how a decoder failure is reported (see onError
     * below).
     */
    public void setHardwareAcceleration(int value) {
        hardwareAcceleration = value;
    }

    /**
     * JPEG bytes of the video's frame at the scale of a width x height picture of this view, or
     * null when nothing plays or the frame could not be read.
     */
    public byte[] takeSnapShotAddr(int width, int height) {
        // Also null before startTask runs and after pause or completion, since playing is false
        // then.
        if (!playing)
            return null;
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The video is on the surface, not in the view's drawing: PixelCopy reads its frame,
            // answering on the main thread while this (worker) thread waits.
            bitmap = Bitmap.createBitmap(Math.max(1, surfaceView.getWidth() * width / getWidth()),
                    Math.max(1, surfaceView.getHeight() * height / getHeight()), Bitmap.Config.ARGB_8888);
            final int[] result = {PixelCopy.ERROR_UNKNOWN};
            final CountDownLatch copied = new CountDownLatch(1);
            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    result[0] = copyResult;
                    copied.countDown();
                }
            }, handler);
            try {
                // On the main thread the callback cannot run until this wait ends, so after 3 s
                // the result is still ERROR_UNKNOWN and null is returned; a timeout on any thread
                // ends the same way.
                copied.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the result check below then decides
                // what is returned.
                Thread.currentThread().interrupt();
            }
            if (result[0] != PixelCopy.SUCCESS) {
                bitmap.recycle();
                return null;
            }
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The scale maps the whole view onto exactly width x height; e.g. a 1920 x 1080 view
            // into 640 x 360 is drawn at one third.
            canvas.scale((float) width / getWidth(), (float) height / getHeight());
            draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; the bitmap is recycled once its bytes are in the stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The surface is sized here; FrameLayout then centres it (its gravity).
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (surfaceType == SURFACE_BEST_FIT && videoWidth > 0 && videoHeight > 0) {
            // The cross-multiplication in long compares aspect ratios without division or int
            // overflow. Example: a 1920 x 1080 video in a 1000 x 1000 view gives 1920 * 1000 >
            // 1080 * 1000, so the height becomes 1000 * 1080 / 1920 = 562 and the width stays
            // 1000.
            if ((long) videoWidth * height > (long) videoHeight * width) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        // EXACTLY forces the surface to the computed size, whatever its own layout params say.
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void runOnMain(Runnable task) {
        // On the main thread the task runs at once, so it takes effect before play(String) or
        // stop() returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            handler.post(task);
    }

    private void open(String url) {
        // The previous source's pending tasks are cancelled first so they do not start or report
        // on the new one.
        handler.removeCallbacks(startTask);
        handler.removeCallbacks(progressTask);
        prepared = false;
        playing = false;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
            player.setOnInfoListener(infoListener);
            player.setOnVideoSizeChangedListener(sizeListener);
        } else {
            // reset returns the existing player to its idle state so a new source can be set; the
            // listeners are set only when the player is built.
            player.reset();
        }
        // Without a surface the display is attached later by surfaceCreated.
        if (surfaceReady)
            player.setDisplay(surfaceView.getHolder());
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            // A bad URL or a refused state drops the player entirely and reports onError;
            // onStopped is not sent.
            release();
            if (listener != null)
                listener.onError(this);
        }
    }

    /**
     * Callers check player != null first, because release assumes a player.
     */
    private void release() {
        handler.removeCallbacks(startTask);
        handler.removeCallbacks(progressTask);
        player.release();
        player = null;
        prepared = false;
        playing = false;
    }

    private void startPlayback() {
        player.start();
        playing = true;
        if (listener != null)
            listener.onPrepared(this);
        // Posted rather than run directly, so the first report comes after onPrepared has
        // returned.
        handler.post(progressTask);
    }

    private final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            startPlayback();
        }
    };

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && playing) {
                if (listener != null)
                    listener.onProgress(FNVideoView.this, player.getCurrentPosition(), player.getDuration());
                // Reschedules itself only while playing; a pause, completion or release ends the
                // loop, either by removeCallbacks or at its next run.
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Sources without video give 0 x 0, which leaves the surface filling the view.
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            requestLayout();
            // A networkCaching of 0 still posts, so the start comes after this callback returns.
            handler.postDelayed(startTask, networkCaching);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playing = false;
            // prepared stays true, so play() can start the completed source again.
            handler.removeCallbacks(progressTask);
            if (listener != null)
                listener.onCompleted(FNVideoView.this);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // A decoder failure is an unknown error whose extra code says the stream is
            // unsupported or malformed. While hardware acceleration is on, that is taken as the
            // hardware decoder's fault and reported as onHardwareError; every other error, and
            // any error with acceleration off, is onError.
            boolean decoderFailure = what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                    && (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED);
            // The player is released before the listener is called, so the listener can call
            // play(String) at once to retry with a new player.
            release();
            if (listener != null) {
                if (hardwareAcceleration != 0 && decoderFailure)
                    listener.onHardwareError(FNVideoView.this);
                else
                    listener.onError(FNVideoView.this);
            }
            // Handled: no onCompletion follows.
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Only the start of buffering is reported; returning false leaves the info otherwise
            // unhandled.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && listener != null)
                listener.onBuffering(FNVideoView.this);
            return false;
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            // Each size change runs onMeasure again with the new aspect ratio.
            requestLayout();
        }
    };
}
