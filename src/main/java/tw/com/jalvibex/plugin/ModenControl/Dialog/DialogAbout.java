/*
 * Shows a non-cancellable about dialog with a locale-specific banner, buttons that hand mail, web
 * and video links to other apps, and a checkbox that controls whether that checkbox appears next
 * time. onCreateDialog inflates and binds the layout, wires each button, and picks the banner
 * before the base class builds the dialog. The checkbox state is kept in the "User" shared
 * preferences under key_mesh_about. Pressing OK notifies a DismissListener (the target fragment,
 * otherwise the host activity) and then closes the dialog.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Locale;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

public class DialogAbout extends BaseDialogFragment {

	@BindView(R.id.help_checkbox)
	CheckBox help_checkbox;

	// Stores whether the about dialog should be shown again
	private void saveHelpPreference(SharedPreferences prefs, View v) {
		// Stores the inverse of the box, so ticking it writes false and onCreateDialog then hides
		// the box on the next opening; commit() writes synchronously before the handler returns.
		prefs.edit().putBoolean("key_mesh_about", !help_checkbox.isChecked()).commit();
	}

	/**
	 * Each link handler passes its URI to another app through startActivity; this one uses
	 * ACTION_SENDTO with a mailto URI whose subject and body are prefilled and percent-encoded.
	 */
	private void openEmail(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@vendor.example?subject=Mesh%20Home%20Panel%20Inquiry&body=This%20App%20is%20AWESOME%21"));
		startActivity(emailIntent);
	}

	private void openWebsite(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
		startActivity(i);
	}

	private void openYoutube(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"));
		startActivity(i);
	}

	public interface DismissListener {
		void dismiss();
	}

	/**
	 * The listener is the target fragment when one was set, otherwise the host activity; whichever
	 * it is must implement DismissListener or the cast throws ClassCastException. It is told
	 * before this dialog dismisses itself.
	 */
	private void onOkClicked(View v) {
		DismissListener fragtoActListener;
		if (getTargetFragment() != null) {
			fragtoActListener = (DismissListener) getTargetFragment();
		} else {
			fragtoActListener = (DismissListener) requireActivity();
		}
		fragtoActListener.dismiss();
		dismiss();
	}

	/**
	 * Values go into the fragment's argument Bundle so they survive recreation of the fragment;
	 * MATCH_PARENT is always true here.
	 */
	public static DialogAbout newInstance(String title, String message) {
		Bundle args = new Bundle();
		DialogAbout frag = new DialogAbout();
		args.putString("TITLE", title);
		args.putBoolean("MATCH_PARENT", true);
		args.putString("MESSAGE", message);
		frag.setArguments(args);
		return frag;
	}

	public DialogAbout() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
		ButterKnife.bind(this, dialogView);
		// Private-mode preferences file; key_mesh_about reads as true until the checkbox has first
		// written it.
		SharedPreferences prefs = requireContext().getSharedPreferences("User", 0);

		help_checkbox.setOnClickListener(v -> saveHelpPreference(prefs, v));
		boolean showHelp = prefs.getBoolean("key_mesh_about", true);
		// INVISIBLE rather than GONE keeps the checkbox's space in the layout; once the key is
		// false the box stays hidden on later openings.
		int viSibility = showHelp ? View.VISIBLE : View.INVISIBLE;
		help_checkbox.setVisibility(viSibility);

		ImageButton emailButton = dialogView.findViewById(R.id.email_btn);
		emailButton.setOnClickListener(this::openEmail);

		ImageButton youtubeVideoButton = dialogView.findViewById(R.id.web_btn);
		youtubeVideoButton.setOnClickListener(this::openWebsite);

		ImageButton youtubeButton = dialogView.findViewById(R.id.youtube);
		youtubeButton.setOnClickListener(this::openYoutube);

		// The builder is stored in the inherited dialogBuilder field and fully set up before
		// super.onCreateDialog is called at the end.
		dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
		dialogBuilder.setView(dialogView);

		// Back presses and outside taps don't close the dialog, so OK is the way out and its
		// listener gets notified.
		setCancelable(false);

		ImageButton lOkButton = dialogView.findViewById(R.id.ok_btn);
		lOkButton.setOnClickListener(this::onOkClicked);

		ImageView imgView = dialogView.findViewById(R.id.img);
		// An invisible custom title replaces the builder's default title area.
		TextView tv = new TextView(getContext());
		tv.setVisibility(View.GONE);
		dialogBuilder.setCustomTitle(tv);

		// Locale.toString() gives forms like "zh_TW" or "zh_TW_#Hant", so contains() also matches
		// script variants; a bare "ja" with no country falls through to the English banner.
		String lang = Locale.getDefault().toString();
		if (lang.contains("zh_TW")) {
			imgView.setImageResource(R.drawable.banner_cht);
		} else if (lang.contains("zh_CN")) {
			imgView.setImageResource(R.drawable.banner_chs);
		} else if (lang.contains("ja_JP")) {
			imgView.setImageResource(R.drawable.banner_ja);
		} else {
			imgView.setImageResource(R.drawable.banner_en);
		}

		return super.onCreateDialog(savedInstanceState);
	}
}
