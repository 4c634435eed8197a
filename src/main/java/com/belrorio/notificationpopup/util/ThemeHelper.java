package com.belrorio.notificationpopup.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationpopup.R;

/**
 * Applies the saved popup theme: bar colour, font size and night mode.
 */
public class ThemeHelper {

    /**
     * The colour "<name>_500" of an entry of colors_array, e.g. "blue" gives blue_500.
     */
    public static int getBackgroundColor(String colorName, Context context) {
        Resources res = context.getResources();
        return res.getColor(res.getIdentifier(colorName + "_500", "color", context.getPackageName()));
    }

    /**
     * Text size in sp of font level 1 to 5.
     */
    public static int getFontSize(int level) {
        return 10 + 2 * level;
    }

    public static void setFontSize(int size, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    /**
     * Night mode: a dark card, light text and the white icons; day mode the reverse. largeIcon and
     * picture may be null.
     */
    public static void setNightMode(boolean enabled, Context context, View preview, TextView title, TextView text,
                                    TextView textLines, TextView tickerText, ImageButton share, ImageButton copy,
                                    ImageButton speech, ImageView largeIcon, ImageView picture) {
        Resources res = context.getResources();
        preview.setBackgroundColor(res.getColor(enabled ? R.color.blue_grey_900 : R.color.white));
        setFontColor(res.getColor(enabled ? R.color.white : R.color.black), title, text, textLines, tickerText);

        String suffix = enabled ? "_white_" : "_black_";
        setIcon(share, "ic_share" + suffix + "24dp", context);
        setIcon(copy, "ic_content_copy" + suffix + "24dp", context);
        setIcon(speech, "ic_record_voice_over" + suffix + "24dp", context);
        setIcon(largeIcon, "ic_info" + suffix + "48dp", context);
        setIcon(picture, "ic_image" + suffix + "48dp", context);
    }

    private static void setFontColor(int color, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setTextColor(color);
        }
    }

    private static void setIcon(ImageView view, String name, Context context) {
        if (view != null) {
            view.setImageResource(context.getResources().getIdentifier(name, "mipmap", context.getPackageName()));
        }
    }
}
