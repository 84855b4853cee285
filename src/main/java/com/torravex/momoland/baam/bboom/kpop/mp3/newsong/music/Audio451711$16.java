package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

final class Audio451711$16
implements ResultListener.Listener
{
	final AudioItem item;
	final Audio451711 audio;
	
	Audio451711$16(Audio451711 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult loadResult)
	{
		Audio451711.access$3300(audio, item, loadResult);
	}
	
	@Override
	public final void onStatus(String urlString, int type)
	{
		// Types -3 and -1 both record the URL in lastBadHtml. Every other type leaves it
		// unchanged.
		switch(type)
		{
			case -3:
			case -1:
			 audio.lastBadHtml = urlString;
			default:	
		}
	}

}
