package com.valtavo.trackman.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceHelper {

    /**
     * The drawable resource of that name in the app's package, or the fallback when there is none.
     */
    public static Drawable getDrawable(Context context, String name, Drawable fallback) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier gives 0 only when there is no such drawable.
        return id == 0 ? fallback : context.getResources().getDrawable(id);
    }
}
