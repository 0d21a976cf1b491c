/*
 * Abstract FrameLayout base whose constructors all route to init with the raw attributes, so
 * subclasses can inflate and set up views. getStringAttribute reads one string from a styleable
 * attribute set.
 */
package com.selvelor.esoftlink.android.view.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class EslView extends FrameLayout {

    public EslView(Context context) {
        this(context, null);
    }

    public EslView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EslView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Runs from the superclass constructor, before the subclass's field initializers, so those
     * initializers can overwrite fields assigned here.
     */
    protected abstract void init(Context context, AttributeSet attrs);

    /**
     * attribute is an index into attributeValues. Returns null when attrs is null or the attribute
     * is unset.
     */
    protected String getStringAttribute(AttributeSet attrs, int[] attributeValues, int attribute) {
        String value = null;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, attributeValues);
            value = typedArray.getString(attribute);
            typedArray.recycle();
        }

        return value;
    }
}
