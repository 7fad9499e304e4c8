package com.pelvavex.statussaverforwhatsapp2.helper;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override public void transformPage(@NonNull View page, float position) {

        if (position < -1){
            // Página está muito fora da vista
            page.setAlpha(0);
        } else if (position <= 1){
            // Modificar a página enquanto desliza
            page.setScaleX(Math.max(0.65f, 1 - Math.abs(position)));
            page.setScaleY(Math.max(0.65f, 1 - Math.abs(position)));
            page.setAlpha(Math.max(0.3f, 1 - Math.abs(position)));
        } else {
            // Página está muito fora da vista
            page.setAlpha(0);
        }
    }
}
