/*
 * Builds one of three dialogs chosen by kind: a network address form (0), a new-account email form
 * (1), or a save-file form (any other value). Each branch inflates its layout, checks that the
 * views it needs exist, wraps them in a binding, removes the window title and gives an
 * ActionClickListener2 this fragment, the binding and an action number. The text and extra fields
 * carry the starting values: text fills the email field or the shown save path, and extra is the
 * file name. If a required view is missing, a NullPointerException names its resource.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.valroza.toyota.R;
import com.google.android.material.timepicker.a_2;

import ui.binding.EditFieldsBinding;
import ui.binding.NewAccountDialogBinding;

public final class ConfigDialogFragment extends DialogFragment {

	public static final int KIND_DEFAULT = 0;

	public final int kind;
	/**
	 * Typed Object so it can hold either a StringCallback or a DialogPresenter, depending on the
	 * constructor used.
	 */
	public final Object callback;
	public Object extra;
	public String text;

	/**
	 * For kind 2, text stays null, so the caller must set text, and extra as a String, before the
	 * dialog view is created.
	 */
	public ConfigDialogFragment(int kind, StringCallback callback) {
		this.kind = kind;
		// the save file dialog gets its path set by the caller
		if (kind != 2) {
			text = "";
		}
		this.callback = callback;
	}

	/**
	 * Always gives kind 0, the address dialog. onCreateView writes the same address and port
	 * literals into the fields directly rather than reading text and extra.
	 */
	public ConfigDialogFragment(DialogPresenter callback) {
		kind = 0;
		this.callback = callback;
		text = "192.168.0.10";
		extra = "35000";
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		switch (kind) {
			case KIND_DEFAULT: {
				final View view = getLayoutInflater().inflate(R.layout.network_address_dialog, null, false);
				View v;
				// id follows each lookup so the exception below names the first view that is
				// missing; if the header is absent, id is R.id.header when the throw runs.
				int id = R.id.OKButton;
				Button button = (Button) a_2.a0(view, R.id.OKButton);
				if (button != null) {
					id = R.id.divider2;
					v = a_2.a0(view, R.id.divider2);
					if (v != null) {
						id = R.id.header;
						TextView header = (TextView) a_2.a0(view, R.id.header);
						if (header != null) {
							id = R.id.ipAddressEdit;
							EditText ipAddressEditText = (EditText) a_2.a0(view, R.id.ipAddressEdit);
							if (ipAddressEditText != null) {
								id = R.id.ipAddressLabel;
								TextView textView2 = (TextView) a_2.a0(view, R.id.ipAddressLabel);
								if (textView2 != null) {
									id = R.id.labelsBarrier;
									Barrier barrier = (Barrier) a_2.a0(view, R.id.labelsBarrier);
									if (barrier != null) {
										id = R.id.portEdit;
										EditText portEditText = (EditText) a_2.a0(view, R.id.portEdit);
										if (portEditText != null) {
											id = R.id.portLabel;
											TextView portLabel = (TextView) a_2.a0(view, R.id.portLabel);
											if (portLabel != null) {
												ConstraintLayout rootLayout = (ConstraintLayout)view;
												EditFieldsBinding binding = new EditFieldsBinding(rootLayout, button, ipAddressEditText, portEditText);
												// Feature 1 is Window.FEATURE_NO_TITLE. It has to be
												// requested before the dialog's content is set,
												// which is why it comes here, before the view is
												// returned.
												requireDialog().getWindow().requestFeature(1);
												ipAddressEditText.setText("192.168.0.10");
												portEditText.setText("35000");
												ipAddressEditText.addTextChangedListener(new IpAddressWatcher(binding));
												portEditText.addTextChangedListener(new NumericRangeWatcher(binding, 0));
												button.setOnClickListener(new ActionClickListener2(this, 1, binding));
												return rootLayout;
											}
										}
									}
								}
							}
						}
					}
				} else {
					id = R.id.OKButton;
				}
				String missingId = "Missing required view with ID: ";
				throw new NullPointerException(missingId.concat(view.getResources().getResourceName(id)));
			}
			case 1: {
				NewAccountDialogBinding binding = NewAccountDialogBinding.inflate(getLayoutInflater());
				requireDialog().getWindow().requestFeature(1);
				binding.header.setText(getString(R.string.new_account));
				binding.dialogText.setText(R.string.enter_email_summary);
				binding.emailEdit.setText(text);
				ActionClickListener2 listener = new ActionClickListener2(this, 2, binding);
				binding.okButton.setOnClickListener(listener);
				// For this kind extra is overwritten with the loaded shake Animation, so anything
				// stored in it earlier is lost.
				extra = AnimationUtils.loadAnimation(requireContext(), R.anim.shake);
				return binding.rootLayout;
			}
			// Handles kind 2 and every other value that is not 0 or 1.
			default: {
				final View view = getLayoutInflater().inflate(R.layout.save_file_dialog, null, false);
				View v;
				int id = R.id.OKButton;
				Button button = (Button) a_2.a0(view, R.id.OKButton);
				if (button != null) {
					id = R.id.dialogText;
					TextView dialogText = (TextView) a_2.a0(view, R.id.dialogText);
					if (dialogText != null) {
						id = R.id.divider2;
						v = a_2.a0(view, R.id.divider2);
						if (v != null) {
							id = R.id.filenameEdit;
							EditText filenameEdit = (EditText) a_2.a0(view, R.id.filenameEdit);
							if (filenameEdit != null) {
								id = R.id.header;
								TextView header = (TextView) a_2.a0(view, R.id.header);
								if (header != null) {
									ConstraintLayout rootLayout = (ConstraintLayout) view;
									NewAccountDialogBinding binding = new NewAccountDialogBinding(rootLayout, button, dialogText, filenameEdit, header, 1);
									requireDialog().getWindow().requestFeature(1);
									// Joins the save_path string and the path held in text with ":
									// " between them.
									dialogText.setText(String.format("%s: %s", getString(R.string.save_path), text));
									// extra must hold a String at this point, or this cast throws
									// ClassCastException.
									filenameEdit.setText((String)extra);
									button.setOnClickListener(new ActionClickListener2(this, 4, binding));
									return rootLayout;
								}
							}
						}
					}
				} else {
					id = R.id.OKButton;
				}
				String missingId = "Missing required view with ID: ";
				throw new NullPointerException(missingId.concat(view.getResources().getResourceName(id)));
			}
		}
	}
}
