package net.welnebex.android.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays the audio file of an upload question: execute starts it, pause and resume hold and go
 * on, stop ends it. Resuming after setAudioPath with another file starts that file.
 */
public class AudioPlayer {

	private static final String TAG = "AudioPlayer";
	private final Context context;
	private MediaPlayer player;
	private String playingPath;
	private String audioPath;

	private AudioPlayer(Context context) {
		this.context = context;
	}

	public static AudioPlayer getPlayer(Context context) {
		return new AudioPlayer(context);
	}

	public void execute(String path) {
		stop();
		audioPath = path;
		try {
			player = new MediaPlayer();
			player.setDataSource(context, Uri.parse(path));
			player.prepare();
			player.start();
			playingPath = path;
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + path + ": " + e);
			stop();
		}
	}

	public boolean isAudioStarted() {
		return player != null;
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public void setAudioPath(String path) {
		audioPath = path;
	}

	public void resume() {
		if (player == null || !audioPath.equals(playingPath)) {
			execute(audioPath);
		} else {
			player.start();
		}
	}

	public void stop() {
		if (player != null) {
			player.release();
			player = null;
			playingPath = null;
		}
	}
}
