/*
 * Wires the custom control bar inside a PlayerView to a MediastreamPlayer. Three public entry
 * points pick a layout mode (VOD/AOD, live, DVR), and all of them pass into setNormalButtons. That
 * method looks up the buttons by id and attaches click handlers that act on mdstrm.msPlayer or
 * call mdstrm's fullscreen, settings and prev/next methods. It then hides or shows views for the
 * chosen mode. Each handler checks msPlayer for null at click time rather than at setup, since the
 * player can be absent when a button is tapped.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamPlayerCustomizer {
    /**
     * Function to set UI normal buttons if the event is VOD or AOD
     */
    public static void customizeForVodAod(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo, Boolean havePrev, Boolean haveNext){
        // Live and DVR flags are both false, so the back-10 button and seek bar stay visible;
        // havePrev and haveNext only matter when loadNextAutomatically is on.
        setNormalButtons(playerView, mdstrm, mediaInfo,false, false, havePrev, haveNext);
    }

    /**
     * Function to set UI normal buttons if the event is live
     */
    public static void customizeForLive(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo, Boolean havePrev, Boolean haveNext){
        // The live layout ignores havePrev and haveNext and passes false, so with
        // loadNextAutomatically on, both buttons show gray.
        setNormalButtons(playerView, mdstrm, mediaInfo,true, false, false, false);
    }

    public static void customizeForDvr(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo, Boolean havePrev, Boolean haveNext){
        // DVR keeps the seek bar and back-10 button because the live design is off, and adds the
        // live-edge button; prev and next are forced off, as for live.
        setNormalButtons(playerView, mdstrm, mediaInfo,false, true,false, false);
    }
    /**
     * Function to set UI normal buttons to player
     */
    static void setNormalButtons(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo, Boolean setLiveDesign, Boolean setDVRDesign, Boolean havePrev, Boolean haveNext){
        // Everything below sits in one catch-all: if findViewById returns null for an id missing
        // from the layout, the exception ends setup at that step, and listeners attached before it
        // stay in place.
        try {
            // A one-element array, so the lambdas can read a value captured now. Unmute restores
            // the volume read here, not the volume at mute time: if this reads 0.8, unmute sets
            // 0.8 back whatever came in between; with no player yet it restores 0.
            final float[] oldVolume = {0};
            if (mdstrm.msPlayer!=null) {
                oldVolume[0] = mdstrm.msPlayer.getVolume();
            }
            ImageButton btn_close = playerView.findViewById(R.id.ic_dismiss);
            ImageButton btn_back10 = playerView.findViewById(R.id.btn_back_ten);
            ImageButton btn_volume_on = playerView.findViewById(R.id.btn_volume_on);
            ImageButton btn_volume_off = playerView.findViewById(R.id.btn_volume_off);
            ImageButton btn_settings = playerView.findViewById(R.id.btn_settings);
            ImageButton btn_full_on = playerView.findViewById(R.id.btn_fullscreen_on);
            ImageButton btn_full_off = playerView.findViewById(R.id.btn_fullscreen_off);
            DefaultTimeBar progress = playerView.findViewById(R.id.exo_progress);
            TextView title = playerView.findViewById(R.id.txt_title);

            //hide close button
            btn_close.setVisibility(View.GONE);
            //click on back 10 button
            btn_back10.setOnClickListener(v -> {
                if (mdstrm.msPlayer!=null) {
                    // Positions are in milliseconds: 25000 becomes 15000, while 7000 would give
                    // -3000 and is clamped to 0, the start.
                    long posNow = mdstrm.msPlayer.getCurrentPosition();
                    posNow = posNow - 10*1000;
                    if (posNow < 0) {
                        posNow = 0;
                    }
                    mdstrm.msPlayer.seekTo(posNow);
                }
            });
            //click on volumen on button
            btn_volume_on.setOnClickListener(v -> {
                // Tapping the "on" icon mutes and swaps to the "off" icon, so exactly one of the
                // pair is visible after each tap.
                btn_volume_off.setVisibility(View.VISIBLE);
                btn_volume_on.setVisibility(View.GONE);
                if (mdstrm.msPlayer!=null) {
                    mdstrm.msPlayer.setVolume(0);
                }
            });
            //click on volumen off button
            btn_volume_off.setOnClickListener(v -> {
                btn_volume_off.setVisibility(View.GONE);
                btn_volume_on.setVisibility(View.VISIBLE);
                if (mdstrm.msPlayer!=null) {
                    mdstrm.msPlayer.setVolume(oldVolume[0]);
                }
            });
            //click on settings button
            btn_settings.setOnClickListener(v -> {
                mdstrm.showSettingsMenu();
            });
            //click on fullscreen on button
            btn_full_on.setOnClickListener(v -> {
                // The isOnFullscreen guard stops a repeat tap from entering twice; the icons swap
                // only when the state actually changes.
                if (!mdstrm.isOnFullscreen) {
                    mdstrm.enterFullscreen();
                    btn_full_on.setVisibility(View.GONE);
                    btn_full_off.setVisibility(View.VISIBLE);
                }
            });
            //click on fullscreen off button
            btn_full_off.setOnClickListener(v -> {
                if (mdstrm.isOnFullscreen) {
                    mdstrm.exitFullscreen();
                    btn_full_on.setVisibility(View.VISIBLE);
                    btn_full_off.setVisibility(View.GONE);
                }
            });

            // Live hides seeking entirely; the DVR block below keeps the seek bar and adds a
            // live-edge button instead.
            if (setLiveDesign) {
                //hide back10 button and seek bar
                btn_back10.setVisibility(View.GONE);
                LinearLayout seekBar = playerView.findViewById(R.id.seek_bar_layout);
                seekBar.setVisibility(View.GONE);
            }

            if (setDVRDesign){
                ImageButton btn_live = playerView.findViewById(R.id.ic_live);
                btn_live.setVisibility(View.VISIBLE);
                //Button for set live position in player
                btn_live.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mdstrm.msPlayer!=null) {
                            // Seeks to the reported duration, the end of the current window.
                            mdstrm.msPlayer.seekTo(mdstrm.msPlayer.getDuration());
                        }
                    }
                });
            }

            // Prev/next buttons are changed only when the current media config enables
            // loadNextAutomatically; otherwise they keep whatever the layout set.
            if(mdstrm.getCurrentMediaConfig().loadNextAutomatically) {

                if (havePrev) {
                    ImageButton btn_prev = playerView.findViewById(R.id.prev_btn);
                    btn_prev.setVisibility(View.VISIBLE);
                    btn_prev.setEnabled(true);
                    btn_prev.setColorFilter(Color.WHITE);
                    //Button to play previous media
                    btn_prev.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mdstrm.msPlayer != null) {
                                mdstrm.playPrev();
                            }
                        }
                    });
                } else {
                    // With no previous item the button is still shown, tinted gray, and no click
                    // listener is attached here; the next button below follows the same rule.
                    ImageButton btn_prev = playerView.findViewById(R.id.prev_btn);
                    btn_prev.setVisibility(View.VISIBLE);
                    btn_prev.setColorFilter(Color.GRAY);
                }
                if (haveNext) {
                    ImageButton btn_next = playerView.findViewById(R.id.next_btn);
                    btn_next.setVisibility(View.VISIBLE);
                    btn_next.setEnabled(true);
                    btn_next.setColorFilter(Color.WHITE);
                    //Button to play next media
                    btn_next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mdstrm.msPlayer != null) {
                                mdstrm.playNext();
                            }
                        }
                    });
                } else {
                    ImageButton btn_next = playerView.findViewById(R.id.next_btn);
                    btn_next.setVisibility(View.VISIBLE);
                    btn_next.setColorFilter(Color.GRAY);
                }
            }

            // A missing "title" key throws JSONException, which is caught so the title view keeps
            // its existing text.
            try {
                title.setText(mediaInfo.getString("title"));
            } catch (JSONException e) {
            }
        }catch (Exception e){
        }
    }
}
