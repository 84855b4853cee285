package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

final class Audio451711$18
implements Runnable
{
	final AudioItem item;
	final Audio451711 audio;
	
	Audio451711$18(Audio451711 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio451711.access$5300(this.audio);
		Audio451711.access$5500(this.audio);
		// These are the same field values as the null-trackInfo case of Audio451711$17. Here,
		// access$5500 runs before the fields are set rather than after.
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio451711.access$5100(audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
