package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

final class Audio451711$17
implements TrackInfoCallback
{
	final AudioItem item;
	final Audio451711 audio;
	
	Audio451711$17(Audio451711 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio451711.access$5300(this.audio);
		this.audio.trackTitle = this.item.title;
		
		// A null trackInfo leaves artist, album and year empty rather than null. trackShoutcast is
		// always cleared.
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		} 
		
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio451711.access$5100(audio);
		// This flag is set before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		Audio451711.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
