/*
 * Shrinks ViewPager pages as they move off centre, never below scale. A page at offset p scales to
 * 1 - |p| until it hits that floor; with scale 0.8, p = 0.1 gives 0.9 and p = -0.5 gives 0.8.
 */
package com.kk.poem.view;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {

  private float scale;

  public ScalePageTransformer(float scale){
    this.scale = scale;
  }

  @Override
  public void transformPage(View view, float position) {
    if(position >= -1 && position <= 0){
      if(position > scale - 1){
        view.setScaleX(1 + position);
        view.setScaleY(1 + position);
      }else{
        view.setScaleX(scale);
        view.setScaleY(scale);
      }
    }else if(position > 0 && position <= 1){
      if(position < 1 - scale){
        view.setScaleX(1 - position);
        view.setScaleY(1 - position);
      }else{
        view.setScaleX(scale);
        view.setScaleY(scale);
      }
    }
  }
}
