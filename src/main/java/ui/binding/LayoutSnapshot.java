package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import shape.AnimatableFloatValue;
import shape.AnimatableValue;
import shape.FloatValue;
import shape.LayoutStateData;

// The fields hold either shape defaults or dialog views, depending on the constructor used.
public final class LayoutSnapshot {
    /**
     * Fields are typed Object because each holds either a shape value or a view, depending on the
     * constructor used.
     */
    @Nullable
    public Object rootLayout;
    @Nullable
    public Object containerLayout;
    @Nullable
    public Object firstButton;
    @Nullable
    public Object secondButton;
    @Nullable
    public Object neutralButton;
    @Nullable
    public Object checkBox;
    @Nullable
    public Object itemList;
    @Nullable
    public Object divider1;
    @Nullable
    public Object message;
    @Nullable
    public Object barrier2;
    @Nullable
    public Object title;
    @Nullable
    public Object icon;

    /**
     * Defaults: the first four fields get AnimatableValue, the next four FloatValue(0.0F), and the
     * last four the result of P().
     */
    public LayoutSnapshot() {
        rootLayout = new AnimatableValue();
        containerLayout = new AnimatableValue();
        firstButton = new AnimatableValue();
        secondButton = new AnimatableValue();
        neutralButton = new FloatValue(0.0F);
        checkBox = new FloatValue(0.0F);
        itemList = new FloatValue(0.0F);
        divider1 = new FloatValue(0.0F);
        icon = com.google.android.material.timepicker.a_2.P();
        barrier2 = com.google.android.material.timepicker.a_2.P();
        message = com.google.android.material.timepicker.a_2.P();
        title = com.google.android.material.timepicker.a_2.P();
    }

    // Only the type checks remain; nothing is read from the state.
    public static void validateState(com.google.android.material.timepicker.a_2 state) {
        // A null state passes neither instanceof test, so the method returns without error.
        if (state instanceof AnimatableValue) {
            ((AnimatableValue) state).getClass();
        } else if (state instanceof AnimatableFloatValue) {
            ((AnimatableFloatValue) state).getClass();
        }
    }

    /**
     * The result is built from this snapshot. LayoutSnapshot(LayoutStateData) reads the same
     * twelve fields back.
     */
    @NonNull
    public final LayoutStateData toState() {
        LayoutStateData state = new LayoutStateData(this);
        return state;
    }

    /**
     * Parameter order differs from field order: containerLayout comes seventh, after itemList.
     * Swapping arguments of the same type still compiles, for example the TextViews message and
     * title.
     */
    public LayoutSnapshot(ConstraintLayout rootLayout, Button firstButton, Button secondButton,
                          Button neutralButton, CheckBox checkBox, RecyclerView itemList,
                          ConstraintLayout containerLayout, View divider1, ImageView icon,
                          Barrier barrier2, TextView message, TextView title) {
        this.rootLayout = rootLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.neutralButton = neutralButton;
        this.checkBox = checkBox;
        this.itemList = itemList;
        this.containerLayout = containerLayout;
        this.divider1 = divider1;
        this.icon = icon;
        this.barrier2 = barrier2;
        this.message = message;
        this.title = title;
    }

    public LayoutSnapshot(LayoutStateData state) {
        // this() builds the defaults first, but every field is overwritten below. A null field in
        // state stays null here instead of falling back to its default.
        this();
        rootLayout = state.rootLayout;
        containerLayout = state.containerLayout;
        firstButton = state.firstButton;
        secondButton = state.secondButton;
        neutralButton = state.neutralButton;
        checkBox = state.checkBox;
        itemList = state.itemList;
        divider1 = state.divider1;
        icon = state.icon;
        barrier2 = state.barrier2;
        message = state.message;
        title = state.title;
    }
}
