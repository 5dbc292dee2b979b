/*
 * Serves five RecyclerView lists from one adapter, chosen by the type fixed at construction. Each
 * of the three overridden methods switches on type to decide how items is counted, which host
 * class inflates the row, and which holder and click listener the row gets. The host, items and
 * holder are cast to the classes that type expects, so the three must agree or a
 * ClassCastException follows. Rows pass this adapter into their click listeners.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ItemBinding;
import app.dialog.ConnectionOption;
import views.ActionViewHolder;
import talretix.PortConfig;

import com.valroza.toyota.R;

import java.util.ArrayList;

/**
 * one adapter for five lists. type chooses the item class, holder and layout. items must be an
 * ArrayList, except for type 2, where it is a ConnectionOption[]. A mismatch throws ClassCastException.
 */
public final class ConnectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   /**
    * Types 0, 1, 2 and 3 each have a case, and any other value falls to the default case of all
    * three switches.
    */
   public final int type;
   /**
    * Supplies the inflater and, for type 1, the locale. Its class must match the type:
    * DeviceSelectionDialog for 0, SelectionFragment for 1 and default, ConnectionModeFragment for
    * 2, and ConnectionTypeDialogFragment for 3.
    */
   public final androidx.fragment.app.DialogFragment host;
   /**
    * Stored as Object although the constructor takes a StringCallback; no method in this class
    * reads it.
    */
   public final Object listener;
   public final Object items;

   public ConnectionAdapter(androidx.fragment.app.DialogFragment host, Object items, StringCallback listener, int type) {
      this.type = type;
      this.host = host;
      this.listener = listener;
      this.items = items;
   }

   /**
    * Only type 2 counts an array length; every other type, including unknown ones, takes the
    * ArrayList size.
    */
   @Override
   public final int getItemCount() {
      int type = this.type;
      Object items = this.items;
      switch(type) {
      case 0:
         return ((ArrayList)items).size();
      case 1:
         return ((ArrayList)items).size();
      case 2:
         return ((ConnectionOption[])items).length;
      case 3:
         return ((ArrayList)items).size();
      default:
         return ((ArrayList)items).size();
      }
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      int type = this.type;
      // Set only in the type 0 branch and handed to that branch's click listener; the other
      // branches ignore it.
      boolean isBle = false;
      Object items = this.items;
      switch(type) {
      case 0: {
         SummaryViewHolder summaryHolder = (SummaryViewHolder)holder;
         PortConfig port = (PortConfig)((ArrayList)items).get(position);
         ActionViewHolder binding = summaryHolder.binding;
         ((TextView)binding.primaryText).setText(port.name);
         ((TextView)binding.secondaryText).setText(port.address);
         TextView tagView = (TextView)binding.tagText;
         // Only deviceType 2 gets the BLE tag. The else clears the text because a recycled holder
         // may still show an earlier row's tag.
         if(port.deviceType == 2) {
            tagView.setText(R.string.ble);
            isBle = true;
         } else {
            tagView.setText("");
         }

         // A new listener on each bind carries this row's port and BLE flag, replacing the one
         // left from the row this holder showed before.
         ConnectClickListener clickListener = new ConnectClickListener(this, port, isBle);
         summaryHolder.itemView.setOnClickListener(clickListener);
         return;
      }
      case 1: {
         BindingHolder bindingHolder = (BindingHolder)holder;
         // Read on every bind from the host's current configuration. "ru" picks localizedName, and
         // any other language picks name.
         boolean isRussian = ((SelectionFragment)this.host).getResources().getConfiguration().locale.getLanguage().equals("ru");
         ProductType product = (ProductType)((ArrayList)items).get(position);
         ActionViewHolder binding = bindingHolder.binding;
         ((TextView)binding.primaryText).setText(product.price + " \u20bd");
         TextView nameView;
         String name;
         if(isRussian) {
            nameView = (TextView)binding.secondaryText;
            name = product.localizedName;
         } else {
            nameView = (TextView)binding.secondaryText;
            name = product.name;
         }

         nameView.setText(name);
         // The third argument differs per list: 2 here, 0 for type 2 rows and 1 for type 3 rows,
         // all through ListItemClickListener.
         ListItemClickListener clickListener = new ListItemClickListener(this, position, 2);
         bindingHolder.itemView.setOnClickListener(clickListener);
         return;
      }
      case 2: {
         ConnectionModeViewHolder modeHolder = (ConnectionModeViewHolder)holder;
         String modeName = (String)((ConnectionOption[])items)[position].first;
         ((TextView)modeHolder.binding.view).setText(modeName);
         // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The row was inflated without a parent, so
         // it has no layout params of its own and would not span the list width without these.
         ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
         View itemView = modeHolder.itemView;
         itemView.setLayoutParams(params);
         itemView.setOnClickListener(new ListItemClickListener(this, position, 0));
         return;
      }
      case 3: {
         BindingViewHolder2 connectionHolder = (BindingViewHolder2)holder;
         ConnectionItem item = (ConnectionItem)((ArrayList)items).get(position);
         // Same full-width, wrapped-height params as type 2, for the same parent-less inflation.
         ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -2);
         View itemView = connectionHolder.itemView;
         itemView.setLayoutParams(params);
         ItemBinding binding = connectionHolder.binding;
         ((ImageView)binding.iconView).setImageResource(item.iconRes);
         ((TextView)binding.nameView).setText(item.title);
         itemView.setOnClickListener(new ListItemClickListener(this, position, 1));
         return;
      }
      default: {
         BindingViewHolder entryHolder = (BindingViewHolder)holder;
         ConfigEntry entry = (ConfigEntry)((ArrayList)items).get(position);
         ActionViewHolder binding = entryHolder.holder;
         ((TextView)binding.primaryText).setText(entry.name);
         ((TextView)binding.secondaryText).setText(entry.summary);
         // Unlike the other branches, this listener gets the entry itself rather than its
         // position.
         ActionClickListener2 clickListener = new ActionClickListener2(this, 3, entry);
         entryHolder.itemView.setOnClickListener(clickListener);
         return;
      }
      }
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      int type = this.type;
      androidx.fragment.app.DialogFragment host = this.host;
      switch(type) {
      case 0: {
         // Types 0, 1 and default inflate the same ActionViewHolder layout. They differ only in
         // the holder class and in which host class supplies the inflater.
         ActionViewHolder binding = ActionViewHolder.inflate(((DeviceSelectionDialog)host).getLayoutInflater());
         return new SummaryViewHolder(binding);
      }
      case 1: {
         ActionViewHolder binding = ActionViewHolder.inflate(((SelectionFragment)host).getLayoutInflater());
         return new BindingHolder(binding);
      }
      case 2: {
         // Inflated with a null parent, which is why onBindViewHolder sets layout params on this
         // row.
         View view = ((ConnectionModeFragment)host).getLayoutInflater().inflate(R.layout.connection_mode_element, null, false);
         TextView nameView = (TextView)com.google.android.material.timepicker.a_2.a0(view, R.id.connectionModeName);
         // A null result means the layout lacks the name view, and the exception message carries
         // that id's resource name.
         if(nameView == null) {
            String message = "Missing required view with ID: "
                  .concat(view.getResources().getResourceName(R.id.connectionModeName));
            throw new NullPointerException(message);
         }

         ConstraintLayout layout = (ConstraintLayout)view;
         ConnectionOption binding = new ConnectionOption(layout, 7, nameView);
         return new ConnectionModeViewHolder(binding);
      }
      case 3: {
         View view = ((ConnectionTypeDialogFragment)host).getLayoutInflater().inflate(R.layout.connection_type_element, null, false);
         // missingId always holds the id being looked up, so the exception names whichever view
         // was not found. For example, with the icon present and the name absent, it reports
         // connectionName.
         int missingId = R.id.connectionIcon;
         ImageView iconView = (ImageView)com.google.android.material.timepicker.a_2.a0(view, R.id.connectionIcon);
         if(iconView != null) {
            missingId = R.id.connectionName;
            TextView nameView = (TextView)com.google.android.material.timepicker.a_2.a0(view, R.id.connectionName);
            if(nameView != null) {
               // The root view is cast to ConstraintLayout, so the layout's root must be one.
               ConstraintLayout layout = (ConstraintLayout)view;
               ItemBinding binding = new ItemBinding(layout, iconView, nameView);
               return new BindingViewHolder2(binding);
            }
         }

         String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
         throw new NullPointerException(message);
      }
      default: {
         ActionViewHolder binding = ActionViewHolder.inflate(((SelectionFragment)host).getLayoutInflater());
         return new BindingViewHolder(binding);
      }
      }
   }
}
