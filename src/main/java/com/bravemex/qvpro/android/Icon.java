/*
 * Layout container that forces itself square: after normal RelativeLayout measurement it sets both
 * sides to the larger measured side.
 */
package com.bravemex.qvpro.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class Icon extends RelativeLayout
{
    public Icon(Context context)
    {
        super(context);
    }

    public Icon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Icon(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // make the view square using the larger dimension
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // A 120x80 measurement becomes 120x120, and so does 80x120; the specs are not consulted
        // again, so the result can exceed the parent's limits.
        if (width<height) {
            setMeasuredDimension(height, height);

        } else {
            setMeasuredDimension(width, width);
        }
    }
}
