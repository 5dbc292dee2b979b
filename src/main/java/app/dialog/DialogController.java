package app.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;
import androidx.core.widget.NestedScrollView;

import attrs.DialogAttrs;
import com.valroza.toyota.R;

/**
 * Holds the views and content of one alert-style dialog. Layout and style resources are read once
 * from the theme.
 */
public final class DialogController {

    //~ Instance fields ----------------------------------------------------------------------------

    public final int buttonBarStyleRes;
    public final int layoutResId;
    public final int messageStyleRes;
    public final int titleStyleRes;

    public final boolean showTitle;

    public final Context context;
    public final DialogBase dialog;
    public final ScreenHandler screenHandler;
    public final Window window;

    /**
     * Button clicks go through this handler, and the screen handler delivers them to the dialog's
     * listeners.
     */
    public final ClickHandler buttonHandler;

    // Views and their content
    public View customPanel;
    public ImageView iconView;
    public TextView titleView;
    public TextView messageView;
    public NestedScrollView scrollView;
    public Button positiveButton;
    public CharSequence title;
    public Button neutralButton;
    public Button negativeButton;
    public AlertController$RecycleListView listView;
    public Drawable icon;
    public ListAdapter listAdapter;

    /**
     * checkedItemPosition starts at -1 until a position is chosen.
     */
    public int checkedItem = 0;
    public int checkedItemPosition = -1;

    //~ Constructors -------------------------------------------------------------------------------

    public DialogController(Context context, DialogBase dialog, Window window) {
        // The screen handler is created with the dialog, so dialog messages go to kind 0.
        this.buttonHandler = new ClickHandler(1, this);
        this.context = context;
        this.dialog = dialog;
        this.window = window;
        this.screenHandler = new ScreenHandler(dialog);

        // Attribute reads go by index within DialogAttrs.alertDialog, so reordering that array
        // changes what each field receives.
        TypedArray attributes = context.obtainStyledAttributes((AttributeSet) null, DialogAttrs.alertDialog,
                R.attr.alertDialogStyle, 0);
        this.layoutResId = attributes.getResourceId(0, 0);
        attributes.getResourceId(2, 0);
        this.messageStyleRes = attributes.getResourceId(4, 0);
        attributes.getResourceId(5, 0);
        this.buttonBarStyleRes = attributes.getResourceId(7, 0);
        this.titleStyleRes = attributes.getResourceId(3, 0);
        this.showTitle = attributes.getBoolean(6, true);
        attributes.getDimensionPixelSize(1, 0);
        // The TypedArray must not be read after recycle(), so every value is taken before this
        // call.
        attributes.recycle();

        // Feature id 1 is Window.FEATURE_NO_TITLE. Features must be requested before any content
        // is set, which is why this happens in the constructor.
        dialog.getDelegate().requestFeature(1);
    }

    //~ Methods ------------------------------------------------------------------------------------

    public static void updateScrollIndicators(View scrollable, View topIndicator, View bottomIndicator) {

        // -1 asks whether content can scroll up and 1 whether it can scroll down. Each indicator
        // is shown only while there is more to scroll in its direction. Null indicators are
        // skipped.
        if (topIndicator != null)
            topIndicator.setVisibility(scrollable.canScrollVertically(-1)
                    ? View.VISIBLE : View.INVISIBLE);

        if (bottomIndicator != null)
            bottomIndicator.setVisibility(scrollable.canScrollVertically(1)
                    ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Uses the preferred container when present and detaches the fallback from its parent so only
     * one appears. A ViewStub is inflated and its inflated view returned. Both null gives null. A
     * non-ViewGroup result fails on the cast.
     */
    public static ViewGroup resolveContainer(View preferred, View fallback) {
        if (preferred != null) {
            if (fallback != null) {
                ViewParent parent = fallback.getParent();

                if (parent instanceof ViewGroup) {

                    ((ViewGroup) parent).removeView(fallback);
                }
            }

            if (preferred instanceof ViewStub)
                preferred = ((ViewStub) preferred).inflate();

            return (ViewGroup) preferred;
        }
        else {
            if (fallback instanceof ViewStub)
                fallback = ((ViewStub) fallback).inflate();

            return (ViewGroup) fallback;
        }
    }

}
