package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.widget.Toast;

final class Audio451703$19
  implements Runnable
{
  final Audio451703 outer;
  
  Audio451703$19(Audio451703 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    
    // Only dismisses dialog 3. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
