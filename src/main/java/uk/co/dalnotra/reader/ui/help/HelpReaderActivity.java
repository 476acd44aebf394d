package uk.co.dalnotra.reader.ui.help;

import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

import app.manifest.BaseReaderActivity;

/**
 * Shows the bundled help page (assets/html/help_<page>.html) for the screen given in the
 * "uk.co.dalnotra.reader.helppage" extra.
 */
public class HelpReaderActivity extends BaseReaderActivity {

	/** The screens that have a help page. */
	public enum HelpPage {
		/**
		 * Each constant needs an asset named after it in lower case.
		 */
		READER
	}

	public WebView helpWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HelpPage page = (HelpPage)getIntent().getSerializableExtra("uk.co.dalnotra.reader.helppage");
		// Without an extra the reader's help is shown.
		if(page == null) {
			page = HelpPage.READER;
		}

		helpWebView = new WebView(this);
		setContentView(helpWebView);
		helpWebView.loadUrl("file:///android_asset/html/help_" + page.name().toLowerCase(Locale.ROOT) + ".html");
	}
}
