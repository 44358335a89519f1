/*
 * Lets the user pick the interface language and the video aspect ratio, and shows the app version
 * and client ID, which a double tap copies to the clipboard. Choices are stored through the
 * application object, from which PlayerActivity reads them when it resumes or rescales. onResume
 * fills the controls from the current state. A language change inflates the layout again and then
 * refills it, in that order, because setupUI replaces every view reference.
 */
package net.telronix.altynasyr.android.MobileTV.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import net.telronix.altynasyr.android.MobileTV.MobileTVApp;
import net.telronix.altynasyr.android.MobileTV.R;
import net.telronix.altynasyr.android.MobileTV.app.AspectRatio;

public class SettingsActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private static final String TAG = "MobileTV.Settings";

	private MobileTVApp app;
	private RadioButton radioLangTm, radioLangRu, radioLangEn;
	private String currentLang;
	private ImageButton btnAR_169, btnAR_43, btnAR_FILL, btnAR_FIT;
	private AspectRatio currentAspectRatio;
	private TextView txtCurrentAR;
	private TextView txtID;
	private TextView txtVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (MobileTVApp) getApplicationContext();

		// Must precede setContentView, which setupUI calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setupUI();
	}

	/**
	 * The language listener is attached before fillSettings checks a button, so the checks made by
	 * fillSettings also reach onCheckedChanged.
	 */
	private void setupUI() {
		setContentView(R.layout.settings);

		RadioGroup radioGroupLang = (RadioGroup) findViewById(R.id.radioGroupLang);
		radioLangTm = (RadioButton) findViewById(R.id.radioLangTm);
		radioLangRu = (RadioButton) findViewById(R.id.radioLangRu);
		radioLangEn = (RadioButton) findViewById(R.id.radioLangEn);
		
		btnAR_169 = (ImageButton) findViewById(R.id.btn_ar_169);
		btnAR_43 = (ImageButton) findViewById(R.id.btn_ar_43);
		btnAR_FILL = (ImageButton) findViewById(R.id.btn_ar_fill);
		btnAR_FIT = (ImageButton) findViewById(R.id.btn_ar_fit);
		
		txtCurrentAR = (TextView) findViewById(R.id.lbl_current_ar);
		txtID = (TextView) findViewById(R.id.txt_client_id);
		txtVersion = (TextView) findViewById(R.id.txt_client_version);

		radioGroupLang.setOnCheckedChangeListener(this);
		
		btnAR_169.setOnClickListener(this);
		btnAR_43.setOnClickListener(this);
		btnAR_FILL.setOnClickListener(this);
		btnAR_FIT.setOnClickListener(this);
		txtID.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillSettings();
	}

	/**
	 * The language comes from the resource locale and is matched by prefix: "en" and "ru" select
	 * their buttons, and any other value, or null, selects Tm. Because currentLang is set first,
	 * the check made here reaches onCheckedChanged with an equal value, so nothing is saved.
	 */
	private void fillSettings() {
		Locale current = getResources().getConfiguration().locale;
		currentLang = current.getLanguage();

		if (currentLang != null) {
			if (currentLang.startsWith("en")) {
				radioLangEn.setChecked(true);
			} else if (currentLang.startsWith("ru")) {
				radioLangRu.setChecked(true);
			} else {
				radioLangTm.setChecked(true);
			}
		} else {
			radioLangTm.setChecked(true);
		}
		
		currentAspectRatio = app.getAspectRatio();
		selectAspectRatioButton(currentAspectRatio);
		
		txtVersion.setText(app.getAppVersion());
		
		String clientID = app.getClientID();
		// A missing ID shows the localized unknown text, which a double tap would then copy.
		if (clientID == null)
			clientID = getString(R.string.unknown);
		txtID.setText(clientID);
	}
	
	/**
	 * All four buttons are reset to black on white before the chosen one is drawn white on green.
	 * FIT and any value not listed land in the default branch.
	 */
	private void selectAspectRatioButton(AspectRatio aspectRatio) {
		int white = getResources().getColor(R.color.white);
		int green = getResources().getColor(R.color.green);
		int black = getResources().getColor(R.color.black);
		btnAR_169.setColorFilter(black);
		btnAR_43.setColorFilter(black);
		btnAR_FILL.setColorFilter(black);
		btnAR_FIT.setColorFilter(black);
		btnAR_169.setBackgroundColor(white);
		btnAR_43.setBackgroundColor(white);
		btnAR_FILL.setBackgroundColor(white);
		btnAR_FIT.setBackgroundColor(white);
		switch (aspectRatio) {
		case AR_169:
			btnAR_169.setColorFilter(white);
			btnAR_169.setBackgroundColor(green);
			txtCurrentAR.setText(getResources().getText(R.string.ar_169));
			break;
		case AR_43:
			btnAR_43.setColorFilter(white);
			btnAR_43.setBackgroundColor(green);
			txtCurrentAR.setText(getResources().getText(R.string.ar_43));
			break;
		case FILL:
			btnAR_FILL.setColorFilter(white);
			btnAR_FILL.setBackgroundColor(green);
			txtCurrentAR.setText(getResources().getText(R.string.ar_fill));
			break;
		default:
			btnAR_FIT.setColorFilter(white);
			btnAR_FIT.setBackgroundColor(green);
			txtCurrentAR.setText(getResources().getText(R.string.ar_fit));
			break;
		}
	}

	/**
	 * Any id other than Ru or En, including Tm, maps to "tm". The choice is saved and the screen
	 * rebuilt only when it differs from currentLang.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String newLang = "tm";
		if (checkedId == R.id.radioLangRu) {
			Log.d(TAG, "RU Checked");
			newLang = "ru";
		} else if (checkedId == R.id.radioLangEn) {
			Log.d(TAG, "EN Checked");
			newLang = "en";
		}
		if (!newLang.equals(currentLang)) {
			currentLang = newLang;
			app.saveLang(newLang);
			setupUI();
			fillSettings();
		}
	}
	
	/**
	 * Starts at 0, so a first tap is never counted as the second tap of a double tap.
	 */
	private long idLastClick;
	public void onClick(View view) {
		// Each aspect button highlights its choice and saves it at once; the player applies it on
		// its next rescale.
		if (view == btnAR_169) {
			currentAspectRatio = AspectRatio.AR_169;
			selectAspectRatioButton(currentAspectRatio);
			app.saveAspectRatio(currentAspectRatio);
		} else if (view == btnAR_43) {
			currentAspectRatio = AspectRatio.AR_43;
			selectAspectRatioButton(currentAspectRatio);
			app.saveAspectRatio(currentAspectRatio);
		} else if (view == btnAR_FILL) {
			currentAspectRatio = AspectRatio.FILL;
			selectAspectRatioButton(currentAspectRatio);
			app.saveAspectRatio(currentAspectRatio);
		} else if (view == btnAR_FIT) {
			currentAspectRatio = AspectRatio.FIT;
			selectAspectRatioButton(currentAspectRatio);
			app.saveAspectRatio(currentAspectRatio);
		} else if (view == txtID) {
			long now = System.currentTimeMillis();
			// Taps at 1000 and 1300 ms are 300 ms apart, so the displayed text is copied. The time
			// is updated on every tap, so three quick taps copy twice.
			if (now - idLastClick < 500) {
				Log.d(TAG, "Copying ID");
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Acme Mobile TV Subscriber ID", txtID.getText());
				clipboardManager.setPrimaryClip(clip);
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.id_copied), Toast.LENGTH_SHORT);
				toast.show();
			}
			idLastClick = now;
		}
	}

}
