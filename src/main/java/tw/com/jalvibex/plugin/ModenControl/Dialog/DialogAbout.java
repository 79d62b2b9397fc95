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
		prefs.edit().putBoolean("key_mesh_about", !help_checkbox.isChecked()).commit();
	}

	private void openEmail(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@vendor.example?subject=Mesh%20Home%20Panel%20Inquiry&body=This%20App%20is%20AWESOME%21"));
		U1(emailIntent);
	}

	private void openWebsite(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
		U1(i);
	}

	private void openYoutube(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID"));
		U1(i);
	}

	public interface DismissListener {
		void dismiss();
	}

	private void onOkClicked(View v) {
		DismissListener fragtoActListener;
		if (f0() != null) {
			fragtoActListener = (DismissListener) f0();
		} else {
			fragtoActListener = (DismissListener) H1();
		}
		fragtoActListener.dismiss();
		b2();
	}

	public static DialogAbout newInstance(String title, String message) {
		Bundle args = new Bundle();
		DialogAbout frag = new DialogAbout();
		args.putString("TITLE", title);
		args.putBoolean("MATCH_PARENT", true);
		args.putString("MESSAGE", message);
		frag.O1(args);
		return frag;
	}

	public DialogAbout() {
	}

	@Override
	public void J0(Bundle savedInstanceState) {
		super.J0(savedInstanceState);
	}

	@Override
	public Dialog f2(Bundle savedInstanceState) {
		View dialogView = H1().getLayoutInflater().inflate(R.layout.dialog_about, null);
		ButterKnife.bind(this, dialogView);
		SharedPreferences prefs = I1().getSharedPreferences("User", 0);

		help_checkbox.setOnClickListener(v -> saveHelpPreference(prefs, v));
		boolean showHelp = prefs.getBoolean("key_mesh_about", true);
		int viSibility = showHelp ? View.VISIBLE : View.INVISIBLE;
		help_checkbox.setVisibility(viSibility);

		ImageButton emailButton = (ImageButton) dialogView.findViewById(R.id.email_btn);
		emailButton.setOnClickListener(this::openEmail);

		ImageButton youtubeVideoButton = (ImageButton) dialogView.findViewById(R.id.web_btn);
		youtubeVideoButton.setOnClickListener(this::openWebsite);

		ImageButton youtubeButton = (ImageButton) dialogView.findViewById(R.id.youtube);
		youtubeButton.setOnClickListener(this::openYoutube);

		dialogBuilder = new AlertDialog.Builder(H1(), R.style.CustomBottomSheetDialog);
		dialogBuilder.j(dialogView);

		h2(false);

		ImageButton lOkButton = (ImageButton) dialogView.findViewById(R.id.ok_btn);
		lOkButton.setOnClickListener(this::onOkClicked);

		ImageView imgView = (ImageView) dialogView.findViewById(R.id.img);
		TextView tv = new TextView(W());
		tv.setVisibility(View.GONE);
		dialogBuilder.d(tv);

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

		return super.f2(savedInstanceState);
	}
}
