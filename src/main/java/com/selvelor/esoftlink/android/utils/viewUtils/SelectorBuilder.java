/*
 * Assembles a StateListDrawable with one drawable for the selected state and one fallback, each
 * loaded from a resource id through chained setters. Calling a setter again replaces the earlier
 * drawable.
 */
package com.selvelor.esoftlink.android.utils.viewUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.content.res.AppCompatResources;

public class SelectorBuilder {

    private static final int STATE_SELECTED[] = new int[]{android.R.attr.state_selected};
    /**
     * An empty state set matches every state, so it serves as the fallback.
     */
    private static final int STATE_DEFAULT[] = new int[]{};

    private final Context context;
    private Drawable selectedDrawable, defaultDrawable;

    public SelectorBuilder(Context context) {
        this.context = context;
    }

    public SelectorBuilder setSelectedDrawable(int drawable) {
        selectedDrawable = loadDrawable(context, drawable);
        return this;
    }

    public SelectorBuilder setDefaultDrawable(int drawable) {
        defaultDrawable = loadDrawable(context, drawable);
        return this;
    }

    public StateListDrawable build() {
        StateListDrawable selectorDrawable = new StateListDrawable();
        // Order matters because StateListDrawable uses the first matching entry. Adding selected
        // before the catch-all default keeps it reachable whatever order the setters were called
        // in.
        if (selectedDrawable != null) {
            selectorDrawable.addState(STATE_SELECTED, selectedDrawable);
        }
        if (defaultDrawable != null) {
            selectorDrawable.addState(STATE_DEFAULT, defaultDrawable);
        }
        return selectorDrawable;
    }

    public static Drawable loadDrawable(Context context, int drawable) {
        return AppCompatResources.getDrawable(context, drawable);
    }
}
