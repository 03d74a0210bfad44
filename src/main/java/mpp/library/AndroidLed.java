package mpp.library;

import android.content.Context;
import android.widget.ImageView;

/**
 * An LED shown as one ImageView. The drawables are resource ids, so an ImageView and a widget's
 * RemoteViews both take them. A new LED shows unknown.
 */
public class AndroidLed {
    public static int OffDrawable = mpp.common.R.drawable.gray;
    public static int UnknownDrawable = mpp.common.R.drawable.offline;
    public static int RedDrawable = mpp.common.R.drawable.red;
    public static int GreenDrawable = mpp.common.R.drawable.green;
    public static int YellowDrawable = mpp.common.R.drawable.yellow;

    private final ImageView view;

    public AndroidLed(Context context) {
        view = new ImageView(context);
        setStateUnknown();
    }

    public ImageView getView() {
        return view;
    }

    public void setDrawable(int drawable) {
        view.setImageResource(drawable);
    }

    public void setStateUnknown() {
        setDrawable(UnknownDrawable);
    }
}
