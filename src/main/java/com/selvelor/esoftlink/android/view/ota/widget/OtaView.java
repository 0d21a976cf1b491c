/*
 * Base for the update screens that lets each one hide a set of other views when it is shown. Views
 * are added with registerLinkedView, which skips null and allows repeats; hideLinkedViews sets
 * each to GONE, and clearLinkedViews empties the list without changing any visibility.
 */
package com.selvelor.esoftlink.android.view.ota.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.selvelor.esoftlink.android.view.common.EslView;

import java.util.ArrayList;
import java.util.List;

public abstract class OtaView extends EslView {
    private List<EslView> linkedViews = new ArrayList<>();

    public OtaView(Context context) {
        super(context);
    }

    public OtaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void registerLinkedView(EslView eslView) {
        if (eslView != null) {
            linkedViews.add(eslView);
        }
    }

    public void hideLinkedViews() {
        for (View view : linkedViews) {
            view.setVisibility(GONE);
        }
    }

    public void clearLinkedViews() {
        linkedViews.clear();
    }
}
