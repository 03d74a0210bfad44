/*
 * Button that stays square, sized by its width: onMeasure passes the width spec as both
 * dimensions, so the height follows the width. Both constructors turn on haptic feedback.
 */
package mpp.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SquareButtonHorizontal extends AppCompatButton
{
    public SquareButtonHorizontal(Context context)
    {
        super(context);
        setHapticFeedbackEnabled(true);
    }

    public SquareButtonHorizontal(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHapticFeedbackEnabled(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
