/*
 * Button that stays square, sized by its height: onMeasure passes the height spec as both
 * dimensions, so the width follows the height. Both constructors turn on haptic feedback.
 */
package mpp.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SquareButtonVertical extends AppCompatButton
{
    public SquareButtonVertical(Context context)
    {
        super(context);
        setHapticFeedbackEnabled(true);
    }

    public SquareButtonVertical(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHapticFeedbackEnabled(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
