package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.account.purchase.ReaderUtils;
import app.link.WebViewUrlHandler;
import app.manifest.Publication;
import app.manifest.ReaderFlags;
import app.storage.BookStorage;
import app.reader.ui.BearWebViewClient;
import app.reader.ui.ConsoleLogChromeClient;

public class BearWebView extends WebView implements
  SharedPreferences.OnSharedPreferenceChangeListener {

  public final static WebViewUrlHandler defaultHelper =
    new WebViewUrlHandler();

  /**
   * The "$" is replaced with the clamped offset. An offset of 2 sets ../assets/grade_offset2.css
   * as the href of the element with id grizzly-grade.
   */
  public static String gradeOffsetScript =
    "javascript:document.getElementById('grizzly-grade')" +
      ".setAttribute('href', '../assets/grade_offset$.css')";

  public boolean destroyed = false;

  public interface LinkListener {
    void onLinkFollowed(String url);
  }

  public LinkListener linkListener = null;

  /**
   * Fires a non-bubbling, non-cancelable DOM event on document named "bear-" plus event; "resize"
   * becomes "bear-resize". event is spliced into a single-quoted JavaScript string, so it must not
   * contain a quote or backslash.
   */
  public void dispatchEvent(String event) {
    loadUrl("javascript:var _evt=document.createEvent('Event');" +
    "_evt.initEvent('bear-" + event + "',false,false);" +
    "document.dispatchEvent(_evt)");
  }

  @Override
  public void destroy() {
    SharedPreferences preferences =
      ReaderUtils.getReaderPreferences(getContext());
    // Unregistered before super.destroy, so no preference change reaches a destroyed view.
    preferences.unregisterOnSharedPreferenceChangeListener(this);
    destroyed = true;
    super.destroy();
  }

  @Override
  public void loadUrl(String url) {
    if (!destroyed) {
      super.loadUrl(url);
    }
  }

  public void setOnBearLinkFollowedListener(LinkListener listener) {
    linkListener = listener;
  }

  public static LinkListener getLinkListener(BearWebView webView) {
    return webView.linkListener;
  }

  public BearWebView(Context context) {
    super(context);
    initWebView();
  }

  public BearWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWebView();
  }

  /**
   * Declared final because both constructors call it; an override would run before a subclass's
   * fields are initialised. The clients are installed even in the layout editor, but settings and
   * the preference listener are not.
   */
  public final void initWebView() {
    setWebChromeClient(new ConsoleLogChromeClient(this));

    BookStorage storage = ReaderUtils.getPublicationHost(getContext()).getPublicationContext();
    String defaultCss = storage.toUrl("assets/grade_default.css");
    // Resolved relative to the book directory, so this names polar.js in a js folder beside it.
    String bearJs = storage.toUrl("../js/polar.js");

    setWebViewClient(new BearWebViewClient(this, defaultCss, bearJs));
    WebSettings settings = getSettings();

    // Settings are skipped in the layout editor
    if (isInEditMode()) {
      return;
    }

    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccessFromFileURLs(true);
    // Fixed at 100% so text size comes from the page's stylesheets.
    settings.setTextZoom(100);

    // The flag is read and then reset, so only the first view built after it is set clears the
    // cache, disk files included.
    boolean clearWebViewCache = ReaderFlags.clearWebViewCache;
    if (clearWebViewCache) {
      ReaderFlags.clearWebViewCache = false;
    }

    if (clearWebViewCache) {
      clearCache(true);
    }

    SharedPreferences preferences =
      ReaderUtils.getReaderPreferences(getContext());
    preferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public boolean onCheckIsTextEditor() {
    return super.onCheckIsTextEditor();
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // outAttrs is edited after super fills it, so these changes override what the WebView reports
    // to the keyboard.
    InputConnection connection = super.onCreateInputConnection(outAttrs);
    // Tests only the 0x2 bit, so TYPE_CLASS_NUMBER (2) and TYPE_CLASS_PHONE (3) both gain the
    // signed and decimal flags, while TEXT (1) and DATETIME (4) do not.
    if ((outAttrs.inputType & InputType.TYPE_CLASS_NUMBER) ==
      InputType.TYPE_CLASS_NUMBER) {
      outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED |
        InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
    if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) ==
      InputType.TYPE_CLASS_TEXT) {
      // Single-line text fields lose suggestions, capitalisation, auto-correct and auto-complete
      // unless the publication sets showKeyboardPrompts.
      if ((outAttrs.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0 &&
        !Publication.fromContext(getContext()).showKeyboardPrompts) {
        outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.inputType &= ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
          InputType.TYPE_TEXT_FLAG_CAP_WORDS |
          InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
          InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
          InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // Clearing the variation bits first keeps VISIBLE_PASSWORD from being OR'ed into another
        // variation, such as EMAIL_ADDRESS.
        outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;
        outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
      }
    }

    return connection;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    if ("grade-offset".equals(key)) {
      loadUrl(gradeOffsetScript.replace("$",
        new StringBuilder("").append(
          ReaderUtils.clampGradeOffset(sharedPreferences, getContext()))
          .toString()));
    }
  }
}
