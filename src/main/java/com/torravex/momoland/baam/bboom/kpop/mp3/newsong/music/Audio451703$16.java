package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

final class Audio451703$16
  implements Downloader.DownloadListener
{
  final Audio451703 outer;
  final AudioItem item;
  
  Audio451703$16(Audio451703 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult result) {
    Audio451703.access$3300(outer, item, result);
  }
  
  @Override
  public final void onDownloadError(String html, int responseCode) {
    // Only response codes -3 and -1 store the HTML. All other errors are ignored here.
    if ((responseCode == -3) || (responseCode == -1)) {
      outer.lastBadHtml = html;
    }
  }
}
