package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

final class Audio451703$17
  implements TrackInfoListener
{
  final Audio451703 outer;
  final AudioItem item;
  
  Audio451703$17(Audio451703 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    outer.removeDialog(3);
    Audio451703.access$5300(outer);
    outer.trackTitle = item.title;
    // Without info, artist, album and year become empty strings, so no values from the previous
    // track remain.
    if (info != null)
    {
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
      outer.trackYear = info.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    Audio451703.access$5100(outer);
    outer.showingTrackInfo = true;
    
    Audio451703.access$5500(outer);
    outer.showDialog(2);
  }
}
