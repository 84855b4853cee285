package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.widget.Toast;

final class Audio451711$19
implements Runnable
{
	final Audio451711 audio;
	
	Audio451711$19(Audio451711 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Removes dialog 3, then shows the message. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
