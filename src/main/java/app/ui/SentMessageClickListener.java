/*
 * When a console log row contains the sent label, clicking it copies the rest of that row into the
 * command field. The copy skips the label's length plus one character, so a four-character label
 * leaves the text from index 5 onward. Rows without the label are ignored.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.valroza.toyota.R;

 public final class SentMessageClickListener implements AdapterView.OnItemClickListener {
        public final ConsoleFragment owner;

        public SentMessageClickListener(ConsoleFragment owner) {
            this.owner = owner;
        }

        @Override public void onItemClick(android.widget.AdapterView<?> p1, View p2, int p3, long p4) {
            String item = ((TextView) p2).getText().toString();
            String sent = owner.getActivity().getString(R.string.Sended);

            if (item.contains(sent)) {
                EditText editText = (EditText) owner.binding.divider;
                editText.setText(item.substring(sent.length() + 1));
            }
        }
    }
