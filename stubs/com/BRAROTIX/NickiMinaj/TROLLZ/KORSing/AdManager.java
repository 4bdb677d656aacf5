// Stand-in for the ad service, which is not rebuilt: the screens' ad calls run and do nothing, so
// the ad layout stays empty.
package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
    /**
     * Would load a content ad into layout (which may be null).
     */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would refresh the ads when a screen comes back.
     */
    public static void refresh()
    {
    }
}
