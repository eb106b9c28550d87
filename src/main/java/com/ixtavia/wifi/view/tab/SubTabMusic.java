/*
 * Lets the user pick an audio file with the system content picker, keeps its Uri string under the
 * key "mp3" in SharePersistent, and plays or pauses it with one looping MediaPlayer. The picker's
 * answer comes back through onActivityResult, which saves and shows the Uri and then releases any
 * player. The next press of play therefore builds a player for the new file. Showing the tab calls
 * isMusic(true) on the activity.
 */
package com.ixtavia.wifi.view.tab;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.common.uitl.SharePersistent;
import com.common.uitl.Tool;
import com.ixtavia.ledhome.R;
import com.ixtavia.wifi.activity.MainTabActivity;
import com.ixtavia.wifi.view.frame.SubTabView;

/** Music tab: the controller follows the music while it shows; plays a chosen audio file. */
public class SubTabMusic extends SubTabView {

    /** Request code of the audio picker (the timer tab uses 1 and 2). */
    public static final int REQUEST_MUSIC = 3;

    private TextView textViewMusic;
    /**
     * Null until the first play and again after onDestroy; playOrPause creates it on demand.
     */
    private MediaPlayer mediaPlayer;

    public SubTabMusic(MainTabActivity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        mContentView = View.inflate(mActivity, R.layout.sub_tab_music, null);
        textViewMusic = (TextView) findViewById(R.id.textViewMusic);
        findViewById(R.id.buttonChooseMusic).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                getActivity().startActivityForResult(intent, REQUEST_MUSIC);
            }
        });
        findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playOrPause();
            }
        });
    }

    /** Plays the stored "mp3" file, or pauses it while it plays. */
    private void playOrPause() {
        if (mediaPlayer == null) {
            // Read from storage each time a player is built, so a choice saved in an earlier
            // session still plays.
            String mp3 = (String) SharePersistent.getObjectValue(mActivity, "mp3");
            if (mp3 == null) {
                Tool.ToastShow(mActivity, R.string.text_no_music);
                return;
            }
            mediaPlayer = MediaPlayer.create(mActivity, Uri.parse(mp3));
            // MediaPlayer.create gives null when the Uri cannot be opened or prepared; the field
            // then stays null, and the next press tries again.
            if (mediaPlayer == null) {
                Tool.ToastShow(mActivity, R.string.error_retry);
                return;
            }
            mediaPlayer.setLooping(true);
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
    }

    @Override
    public void onShow() {
        mActivity.isMusic(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes leave the stored file and the player as they
        // are.
        if (requestCode == REQUEST_MUSIC && resultCode == Activity.RESULT_OK) {
            String mp3 = data.getData().toString();
            SharePersistent.setObjectValue(mActivity, "mp3", mp3);
            textViewMusic.setText(mp3);
            // A new choice replaces the file being played.
            onDestroy();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
