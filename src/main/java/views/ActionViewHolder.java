package views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valroza.toyota.R;
import com.google.android.material.timepicker.a_2;

/**
 * Binding shared by two layouts. inflate(LayoutInflater) builds a list row (list_item_row: root
 * ConstraintLayout with primaryText, secondaryText and tagText); inflate(LayoutInflater, ViewGroup)
 * builds the placeholder page (ecu_not_connected: root LinearLayout with title and message). The
 * fields of the other layout stay null. rootView and rootLayout are root, nameText is primaryText and
 * detailsText is secondaryText.
 */
public final class ActionViewHolder {
    public final View root, rootView, rootLayout;
    public final View primaryText, nameText;
    public final View secondaryText, detailsText;
    public final View tagText;
    public final View title;
    public final View message;

    public ActionViewHolder(View root, View primaryText, View secondaryText, View tagText, View title, View message) {
        this.root = this.rootView = this.rootLayout = root;
        this.primaryText = this.nameText = primaryText;
        this.secondaryText = this.detailsText = secondaryText;
        this.tagText = tagText;
        this.title = title;
        this.message = message;
    }

    public static ActionViewHolder inflate(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_item_row, null, false);
        // id holds the view being looked up, so the exception names the first one missing.
        int id = R.id.primaryText;
        View primaryText = a_2.a0(view, R.id.primaryText);
        if (primaryText != null) {
            id = R.id.secondaryText;
            View secondaryText = a_2.a0(view, R.id.secondaryText);
            if (secondaryText != null) {
                id = R.id.tagText;
                View tagText = a_2.a0(view, R.id.tagText);
                if (tagText != null) {
                    return new ActionViewHolder(view, primaryText, secondaryText, tagText, null, null);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static ActionViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.ecu_not_connected, parent, false);
        int id = R.id.fragment_name;
        View title = a_2.a0(view, R.id.fragment_name);
        if (title != null) {
            id = R.id.message;
            View message = a_2.a0(view, R.id.message);
            if (message != null) {
                return new ActionViewHolder(view, null, null, null, title, message);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
