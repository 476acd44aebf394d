/*
 * Shows the long description of one publication passed in the launching intent. The action bar
 * shows only a logo. An HTML template from the app assets has its title and description
 * placeholders filled from the publication record, and the result is rendered in a WebView beside
 * the cover icon. The menu's close item finishes the activity, and onDestroy detaches and destroys
 * the WebView.
 */
package uk.co.dalnotra.reader.ui.library;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.IOException;

import app.account.purchase.ReaderUtils;
import app.data.sync.PublicationTable;
import app.manifest.BaseReaderActivity;

import uk.velteza.wps.R;

public class PublicationLongDescriptionActivity extends BaseReaderActivity {
	public WebView descriptionWebView;
	public PublicationTable.PublicationRecord publication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must supply the record under the "pubentity" extra, because the code below
		// reads its fields directly.
		publication = (PublicationTable.PublicationRecord)getIntent().getSerializableExtra("pubentity");

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setLogo(R.drawable.icon_velteza_text);

		setContentView(R.layout.library_long_description_activity);

		descriptionWebView = findViewById(R.id.description_webview);

		AssetManager assets = getAssets();
		// Inline fallback template that stays in use when the asset cannot be read, since the
		// empty catch below leaves it unchanged.
		String template = "<html><body>TITLEBLOCK\nDESCRIPTIONBLOCK</body></html>";
		try {
			template = ReaderUtils.readStream(assets.open("html/long_description_template.html"));
		} catch(IOException ex) {
		}

		String pageTitleBlock;
		// A null or empty subtitle yields a lone h1; otherwise an h2 with the subtitle follows the
		// title.
		if(publication.subtitle == null || "".equals(publication.subtitle)) {
			pageTitleBlock = String.format("<h1>%s</h1>", publication.title);
		} else {
			pageTitleBlock = String.format("<h1>%s</h1><h2>%s</h2>", publication.title, publication.subtitle);
		}

		String pageSource = template.replace("TITLEBLOCK", pageTitleBlock);

		String descriptionBlock = publication.longDescription;
		// String.replace rejects a null replacement, so a missing description is swapped for an
		// empty string.
		descriptionBlock = descriptionBlock == null ? "" : descriptionBlock;
		pageSource = pageSource.replace("DESCRIPTIONBLOCK", descriptionBlock);

		descriptionWebView.loadDataWithBaseURL("file:///android_asset/html/long_description.html", pageSource, "text/html", "utf-8", null);

		ImageView image = findViewById(R.id.publication_icon);
		Bitmap coverIcon = ReaderUtils.loadCoverIcon(publication.code);
		image.setImageBitmap(coverIcon);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library_long_description_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(descriptionWebView != null) {
			// Swapping in an empty View first takes the WebView out of the layout before it is
			// emptied and destroyed.
			setContentView(new View(this));
			descriptionWebView.removeAllViews();
			descriptionWebView.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.long_desc_close) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
