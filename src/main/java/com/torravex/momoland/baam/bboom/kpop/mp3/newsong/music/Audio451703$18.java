package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

final class Audio451703$18
  implements Runnable
{
  final Audio451703 outer;
  final AudioItem item;
  
  Audio451703$18(Audio451703 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio451703.access$5300(outer);
    
    // This fallback sets no artist, album or year. Unlike the info listener, it calls this before
    // assigning the track fields.
    Audio451703.access$5500(outer);
    
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    Audio451703.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
