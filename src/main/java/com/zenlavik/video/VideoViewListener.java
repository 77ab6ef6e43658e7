/*
 * Callback contract through which an FNVideoView reports its playback to one owner. onPrepared
 * opens a playing stretch and onProgress ticks during it. onCompleted, onStopped, onError or
 * onHardwareError end it. After onError or onHardwareError the player is gone, so a listener that
 * wants to go on must start playback anew. Only onBuffering and onHardwareError have defaults;
 * every other method must be implemented.
 */
package com.zenlavik.video;

/**
 * Receives the playback events of an FNVideoView. Every call arrives on the main thread.
 */
public interface VideoViewListener {

    /**
     * Playback has started: after the first prepare and its network caching wait, and again on
     * each resume through play().
     */
    void onPrepared(FNVideoView v);

    /**
     * The player ran out of data and is filling its buffer. Listeners that do not care keep the
     * empty default.
     */
    default void onBuffering(FNVideoView v) {
    }

    void onPaused(FNVideoView v);

    /**
     * The source played to its end.
     */
    void onCompleted(FNVideoView v);

    /**
     * Opening or playing the source failed. The player is already released.
     */
    void onError(FNVideoView v);

    /**
     * stop() released a player.
     */
    void onStopped(FNVideoView v);

    /**
     * About every 500 ms while playing; both values in ms.
     */
    void onProgress(FNVideoView v, long current, long duration);

    /**
     * A decoder failure while hardware acceleration is on, reported instead of onError, so the
     * caller can retry with acceleration off. The player is already released. Listeners that
     * never turn acceleration on keep the empty default.
     */
    default void onHardwareError(FNVideoView v) {
    }
}
