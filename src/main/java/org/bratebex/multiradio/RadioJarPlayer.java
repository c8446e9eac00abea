/*
 * Wraps a MediaPlayer that streams from a path appended to a fixed base URL. The constructor sets
 * the source and starts asynchronous preparation. onPrepared starts playback only after
 * setRadioMount has cleared starting and Main.playing is true; it also starts the stopwatch and
 * listener on MainActivity.main. play prepares the player again and rebuilds it if that throws.
 * pause resets the player and sets its source again, so the next play prepares the stream from
 * scratch.
 */
package org.bratebex.multiradio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

public class RadioJarPlayer {
    private MediaPlayer player;
    private String url;
    /**
     * True until the first setRadioMount. While it is true, a finished preparation starts nothing,
     * so the constructor's prepareAsync only readies the player.
     */
    private boolean starting = true;
    private Context cont;

    public RadioJarPlayer(Context cont, String url) {
        this.cont = cont;
        this.url = url;
        initMedia();
        // The result arrives through the listeners set in initMedia.
        player.prepareAsync();
    }

    /**
     * Switches the stream and clears starting. reset leaves the player unprepared, so preparation
     * is left to play.
     */
    public void setRadioMount(String url) {
        this.url = url;
        starting = false;
        // A player takes a new source only while idle, so it is reset first.
        player.reset();
        setSource(url);
    }

    public void initMedia() {
        player = new MediaPlayer();

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                displayMessage("Unable to play, please try again.");
                stopPlayButton();
                if (MainActivity.main != null) {
                    MainActivity.main.stopwatch.stop();
                    MainActivity.main.stopListener();
                }
                Main.main.stopLoadingMain();
                return true;
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer player) {

                if (!starting) {
                    if (Main.playing) {
                        player.start();
                    }

                    if (MainActivity.main != null) {
                        MainActivity.main.stopwatch.start();
                        MainActivity.main.startListener();
                        stopLoading();
                    }
                }

                // The main loading indicator is cleared even while starting suppresses playback.
                Main.main.stopLoadingMain();
            }
        });

        setSource(this.url);
    }

    public void setSource(String url) {
        try {
            // The given path is appended to a fixed base. A failure is only printed and leaves the
            // player without a source.
            player.setDataSource(cont, Uri.parse("http://stream.radiojar.com/" + url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            // prepareAsync throws IllegalStateException when the player is not in a preparable
            // state. The fallback then releases the old player, builds a new one for the current
            // url and prepares that.
            player.prepareAsync();
        } catch (Exception e) {
            try {
                if (player != null) {
                    try {
                        player.stop();
                        player.release();
                        if (MainActivity.main != null) MainActivity.main.stopListener();
                    } catch (Exception ex) {}
                }
                initMedia();
                player.prepareAsync();
            } catch (Exception ex) {
                displayMessage("Error playing: " + e.getMessage());
                stopPlayButton();
            }
        }
    }

    public void stop() {
        // Stops and releases the player only while it is playing; a paused or still-preparing
        // player is left as is.
        if (player.isPlaying()) {
            player.stop();
            player.release();
            if (MainActivity.main != null) MainActivity.main.stopListener();
        }
    }

    public void pause() {
        // After pause, reset and setting the source again, the player is unprepared, so the next
        // play fetches the stream anew rather than resuming.
        if (player.isPlaying()) {
            player.pause();
            player.reset();
            setSource(this.url);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void displayMessage(final String message) {
        if (MainActivity.main != null) {
            MainActivity.main.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Handler ui = new Handler();
                        ui.postDelayed(new Runnable() {
                            public void run() {
                                MainActivity.main.displayMessage(message);
                            }
                        }, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * With MainActivity.main, pauses its player and hides the station loading view; otherwise only
     * Main.main's loading state is cleared.
     */
    public void stopPlayButton() {
        if (MainActivity.main != null) {
            MainActivity.main.pausePlayer();
            stopLoading();
        } else {
            Main.main.stopLoadingMain();
        }
    }

    public void stopLoading() {
        // Hides the loading view 10 ms after reaching the UI thread, using a Handler created on
        // that thread.
        if (MainActivity.main != null) {
            MainActivity.main.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Handler ui = new Handler();
                        ui.postDelayed(new Runnable() {
                            public void run() {
                                MainActivity.main.findViewById(R.id.station_loading).setVisibility(View.GONE);
                            }
                        }, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
