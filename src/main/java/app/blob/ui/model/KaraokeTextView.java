/*
 * Shows one page of karaoke text in a TextView and colours words as playback time advances.
 * paginate merges leading source segments into one KaraokePage, which it hands to setPageText for
 * typeface and padding, and returns the segments left over. It stops at a page break, or when the
 * next segment brings an image and the page already has one. renderPage then shows the stored page
 * as spannable text, with an optional top or bottom image and clickable link spans. highlightAt
 * recolours that text for a given time and scrolls a parent ScrollView, so renderPage must have
 * run first.
 */
package app.blob.ui.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.account.purchase.ReaderUtils;
import app.manifest.PublicationHost;
import app.manifest.PublicationStructure;
import uk.co.dalnotra.reader.ui.OpenSansTextView;
import uk.velteza.wps.R;

public class KaraokeTextView extends OpenSansTextView {
	
	public FontSize fontSize;
	
	/**
	 * Dereferenced in renderPage, so setBlob must run before rendering a page that has an
	 * imagePath.
	 */
	public PublicationStructure.Content blob;
	
	/**
	 * Scratch canvas for the measuring StaticLayout in renderPage; only that layout's height is
	 * used.
	 */
	public final Canvas canvas = new Canvas();
	
	/**
	 * Set through setPageText, including every step of paginate; while null, renderPage and
	 * highlightAt do nothing.
	 */
	public KaraokePage pageText = null;
	/**
	 * Spans added by the last highlightAt call, kept so the next call removes exactly those.
	 */
	public List<Object> highlightSpans = new ArrayList<>();
	
	private enum FontSize {
        LARGE, MEDIUM
    }
	
	/**
	 * Any fontSize other than "large", null included, selects MEDIUM; the text size is applied in
	 * raw pixels.
	 */
	public KaraokeTextView(Context context, String fontSize) 
	{
		super(context);
		
		this.fontSize = "large".equals(fontSize) ? FontSize.LARGE : FontSize.MEDIUM;
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSize());
		
		this.setLineSpacing(0, getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier));
	}
	
	/**
	 * Reads the dimension as a count of ems, scales it by the pixel font size and adds 0.5 to
	 * round to nearest: 40 px times 0.57 gives 22.8 + 0.5, so 23.
	 */
	public final int emsToPixels(int emsDimenId)
	{
		return (int) (getFontSize() * getResources().getDimension(emsDimenId) + 0.5f);
	}
	
	/**
	 * Shows text, then image, then link spans; call after setPageText or paginate.
	 */
	public void renderPage()
	{
        // Stays 0, so in portrait the image spacing below uses the full display height.
        int actionBarHeight = 0;
		
		if (pageText != null)
		{
			if (pageText.text != null)
			{
				// replace leading line breaks with zero-width spaces
				for (int i = 0; i < pageText.text.length(); i++)
				{
					// Swapping in a zero-width space instead of deleting keeps the length, so
					// timing offsets and link ranges still index the same characters.
					StringBuilder builder = new StringBuilder(pageText.text);
					
					if (builder.charAt(i) == '\n')
					{
						builder.setCharAt(i, '\u200B');
						pageText.text = builder.toString();
					}
					else
					{
						break;
					}
				}
				
				// replace trailing line breaks with zero-width spaces
				for (int i = pageText.text.length() - 1; i > -1; i--)
				{
					StringBuilder builder = new StringBuilder(pageText.text);
					
					if (builder.charAt(i) == '\n')
					{
						builder.setCharAt(i, '\u200B');
						pageText.text = builder.toString();
					}
					else
					{
						break;
					}
				}
				
				// SPANNABLE is needed because the link and highlight code casts getText() to
				// Spannable.
				setText(pageText.text, TextView.BufferType.SPANNABLE);
			}
			
			if (pageText.imagePath != null)
			{
				Drawable image = null;
				
				String path = blob.getPath(blob.blobConfig.imageDir + pageText.imagePath);
				
				PublicationHost application = ReaderUtils.getPublicationHost(getContext());
                
                // On failure image stays null and the drawable setup below is skipped.
                try (InputStream is = application.getPublicationContext().openStream(path))
                {
                    image = Drawable.createFromStream(is, null);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
                
                int contentWidth = getKaraokeContentWidth();
                
                // calculate image scale
                
                int width = contentWidth;
                int height = -1;
                
                // Bounds-only decodes read the pixel size without loading the bitmap; each needs a
                // fresh stream, and a failure leaves the value at -1.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                
                try (InputStream stream = application.getPublicationContext().openStream(path))
                {
                    BitmapFactory.decodeStream(stream, null, options);
                    
                    height = options.outHeight;
                }
                catch (Exception ex)
                {
                    new StringBuilder("Could not get image: ").append(path).toString();
                }
                
                int imageWidth = -1;
                
                BitmapFactory.Options widthOptions = new BitmapFactory.Options();
                widthOptions.inJustDecodeBounds = true;
                
                try (InputStream stream = application.getPublicationContext().openStream(path))
                {
                    BitmapFactory.decodeStream(stream, null, widthOptions);
                    
                    imageWidth = widthOptions.outWidth;
                }
                catch (Exception ex)
                {
                    new StringBuilder("Could not get image: ").append(path).toString();
                }
                
                // Keeps the aspect ratio at content width: 800x600 on 1080 px gives ratio 0.75 and
                // height 810.
                float ratio = height / (float) imageWidth;
                height = (int) (ratio * width);
                
                if (image != null && width > 0 && height > 0)
                {
                    image.setBounds(0, 0, width, height);
                    
                    // calculate padding
                    
                    if (pageText.imagePosition == 1)
                    {
                        setCompoundDrawablePadding(emsToPixels(R.dimen.karaoke_image_padding_top_ems));
                    }
                    else
                    {
                        TextPaint pPaint = getPaint();
                        
                        int pWidth = getKaraokeContentWidth() - emsToPixels(R.dimen.karaoke_padding_left_right_ems) * 2;
						StaticLayout sl = new StaticLayout(pageText.text, pPaint, pWidth, Layout.Alignment.ALIGN_NORMAL, getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier), 0, true);
                        sl.draw(canvas);
                        
                        int pHeight = sl.getHeight();

                        //check for landscape and less height
                        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                        
                        int bHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                        if (isLandscape) {
                            bHeight -= ReaderUtils.getActionBarHeight(getContext());
                        }
                        else{
                            bHeight -= actionBarHeight;
                        }
                        
                        int paddingTop = emsToPixels(R.dimen.karaoke_page_padding_top_ems);
                        int paddingBottom = emsToPixels(R.dimen.karaoke_image_padding_bottom_ems);
                        
                        // If everything fits, the gap takes the remaining space so the image ends
                        // at the bottom: 1800 available, top padding 40, text 600, image 810 and
                        // bottom padding 30 sum to 1480, so the gap is 1800 - 40 - 600 - 810 =
                        // 350. Otherwise the gap is the bottom padding.
                        if (paddingTop + pHeight + paddingBottom + height < bHeight)
                        {
                            setCompoundDrawablePadding(bHeight - paddingTop - pHeight - height);
                        }
                        else
                        {
                            setCompoundDrawablePadding(paddingBottom);
                        }
                    }
                    
                    // set image: position 1 is above the text, 3 below it
                    setCompoundDrawables(null, (pageText.imagePosition == 1) ? image : null, null, (pageText.imagePosition == 3) ? image : null);
                }
			}
			
			if (!pageText.links.isEmpty())
			{
			    for (KaraokePage.LinkRange link : pageText.links)
	            {
                    // Link ranges already include the shift paginate applied when merging.
                    Spannable sp = (Spannable) getText();
                    
                    // LinkMovementMethod is what lets the ClickableSpans receive taps.
                    this.setMovementMethod(LinkMovementMethod.getInstance());
                    
                    KaraokeClickSpan clickSpan = new KaraokeClickSpan(this, link);
                    
                    sp.setSpan(clickSpan, link.start, link.start + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }
			}
		}
	}

	/**
	 * Sets typeface and padding only; renderPage must follow. Only style "italic" selects italic.
	 */
	public void setPageText(KaraokePage pageText)
	{
		this.pageText = pageText;
		
		if ("italic".equals(pageText.style))
		{
			setTypeface(null, Typeface.ITALIC);
		}
		else
		{
			setTypeface(null, Typeface.NORMAL);
		}
		
		int padLeftRight = emsToPixels(R.dimen.karaoke_padding_left_right_ems);
		int padTop = emsToPixels(R.dimen.karaoke_page_padding_top_ems);
		int padBottom = emsToPixels(R.dimen.karaoke_page_padding_bottom_ems);
		
		// The image edge gets no padding, so the drawable sits flush with the view.
		if (pageText.imagePath != null)
		{
			if (pageText.imagePosition == 1)
			{
				padTop = 0;
			}
			
			if (pageText.imagePosition == 3)
			{
				padBottom = 0;
			}
		}
		
		setPadding(padLeftRight, padTop, padLeftRight, padBottom);
	}
	
	/**
	 * Does nothing when paused or before the first word's time, leaving earlier highlights in
	 * place.
	 */
	public void highlightAt(long time, boolean isPlaying)
	{
		if (pageText != null)
		{
			// index of the last word whose start time has been reached
			int i = -1;
			// Stops at the first timing later than time, so times must ascend: with 0, 500, 1200
			// and time 800, i ends at 1.
			for (int timingIdx = 0; (timingIdx < pageText.wordTimings.size()) && (time >= pageText.wordTimings.elementAt(timingIdx).time); timingIdx++)
			{
				i = timingIdx;
			}
	
			if (isPlaying && (i != -1) && (getText() instanceof Spannable))
			{
				Spannable sText = (Spannable) getText();
				
				for (Object highlightSpan : highlightSpans) {
					sText.removeSpan(highlightSpan);
				}
				
				highlightSpans = new ArrayList<>();
					
				ForegroundColorSpan doneSpan = new ForegroundColorSpan(getResources().getColor(R.color.karaoke_done));
				highlightSpans.add(doneSpan);
				// Everything up to the end offset of word i counts as sung.
				sText.setSpan(doneSpan, 0, pageText.wordTimings.get(i).offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// Each clickable span overlapping the sung range is recoloured over its whole
				// extent, even past the current word.
				ClickableSpan[] clickableDoneSpans = sText.getSpans(0, pageText.wordTimings.get(i).offset, ClickableSpan.class);
				
					if (clickableDoneSpans.length > 0)
					{
						for (ClickableSpan clickableSpan : clickableDoneSpans)
					{
						ForegroundColorSpan clickableDoneSpan = new ForegroundColorSpan(getResources().getColor(R.color.karaoke_clickable_done));
						highlightSpans.add(clickableDoneSpan);
						sText.setSpan(clickableDoneSpan, sText.getSpanStart(clickableSpan), sText.getSpanEnd(clickableSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				
				ForegroundColorSpan currentSpan = new ForegroundColorSpan(getResources().getColor(R.color.karaoke_current));
				highlightSpans.add(currentSpan);
				// The current word runs from the previous timing's offset, or 0, to word i's
				// offset.
				sText.setSpan(currentSpan, (i > 0) ? pageText.wordTimings.get(i - 1).offset : 0, pageText.wordTimings.get(i).offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// scroll TextView to current line of text
				Layout layout = getLayout();
				if (layout != null)
				{
					int currentLine = layout.getLineForOffset(pageText.wordTimings.get(i).offset);
					int lineTop = (int) ((currentLine + 0.5) * getLineHeight());
					lineTop += getLineHeight();

					// Positions 1 and 3 match the top and bottom indexes of getCompoundDrawables,
					// so a top image adds its height and gap.
					if ((pageText.imagePath != null) && (pageText.imagePosition == 1) && (getCompoundDrawables()[pageText.imagePosition] != null))
					{
						lineTop += emsToPixels(R.dimen.karaoke_image_padding_top_ems) + getCompoundDrawables()[pageText.imagePosition].getBounds().bottom;
					}
					
					// auto scroll the text
					ViewParent parent = getParent();
					// Scrolls only once the line passes the display height minus the action bar,
					// centring it in the scroll view.
					if ((parent instanceof ScrollView) && (lineTop > (getContext().getResources().getDisplayMetrics().heightPixels - ReaderUtils.getActionBarHeight(getContext()))))
					{
						ScrollView scrollView = (ScrollView) parent;
						scrollView.smoothScrollTo(0, lineTop - (scrollView.getHeight() / 2));
					}
				}
			}
		}
	}
	
	/**
	 * For each i it rebuilds a merged page from segments 0..i and applies it, so the last applied
	 * page is the largest. Text height is never measured. Returns a subList view of the argument,
	 * or an empty list when all were used. Needs a non-empty list, since the fallback reads
	 * pages.get(0).
	 */
	public List<KaraokePage> paginate(List<KaraokePage> pages)
	{
		int karaokeContentWidth = getKaraokeContentWidth();
		int textWidth = karaokeContentWidth - (emsToPixels(R.dimen.karaoke_padding_left_right_ems) * 2);
        
        List<KaraokePage> surplus = new Vector<>(0);
        
        int i = -1;
        setWidth(textWidth);
        
        for (int pageIdx = 0; pageIdx < pages.size(); pageIdx++)
        {
            i = pageIdx;
            
            List<KaraokePage> subPages = pages.subList(0, i + 1);
            KaraokePage testPage = new KaraokePage();
            StringBuffer testPageText = new StringBuffer();
            
            int offsetCount = 0;
            
            for (KaraokePage subPage : subPages)
            {
                if (subPage.text != null)
                {
                    // Start time comes from the first segment with text, end time from the last.
                    if (testPage.startTime == -1)
                    {
                        testPage.startTime = subPage.startTime;
                    }
                    
                    testPage.endTime = subPage.endTime;
                }
                
                if (subPage.forceNewLine)
                {
                    testPage.forceNewLine = true;
                }
                
                // The last non-null style wins; forceNewLine sticks once any segment sets it.
                if (subPage.style != null)
                {
                    testPage.style = subPage.style;
                }
                
                // The first image segment adds only its image and position; later image segments
                // add text but not their image. A pageBreak segment adds no text.
                if (testPage.imagePath == null && subPage.imagePath != null)
                {
                    testPage.imagePath = subPage.imagePath;
                    testPage.imagePosition = subPage.imagePosition;
                }
                else if (!subPage.pageBreak)
                {
                    // add each word's timing to word timing list
                    if (subPage.wordTimings.size() > 0)
                    {
                        for (int wordIdx = 0; wordIdx < subPage.wordTimings.size(); wordIdx++)
                        {
                            KaraokePage.WordTiming wTime = new KaraokePage.WordTiming(-1, -1);
                            // Source offsets mark word starts; merged entries mark word ends
                            // shifted by offsetCount, timed by the previous source entry or the
                            // segment start. "Hi there" with (100, 0), (400, 3), startTime 50 and
                            // offsetCount 10 gives (50, 13), (100, 18).
                            wTime.offset = ((wordIdx < subPage.wordTimings.size() - 1) ? subPage.wordTimings.get(wordIdx + 1).offset : subPage.text.length()) + offsetCount;
                            wTime.time = (wordIdx > 0) ? subPage.wordTimings.get(wordIdx - 1).time : subPage.startTime;
                            testPage.wordTimings.add(wTime);
                        }
                    }
                    else
                    {
                        // A segment without timings becomes one entry spanning all its text.
                        testPage.wordTimings.add(new KaraokePage.WordTiming(subPage.startTime, offsetCount + ((subPage.text != null) ? subPage.text.length() : 0)));
                    }
                    
                    if(subPage.links.size() > 0)
                    {
                        for(int k=0; k < subPage.links.size(); k++){
                            KaraokePage.LinkRange link = subPage.links.get(k);
                            KaraokePage.LinkRange copyLink = new KaraokePage.LinkRange(link.start + offsetCount, link.length, link.url);
                            testPage.links.add(copyLink);
                        }
                    }
                    
                    if (subPage.text != null)
                    {
                        testPageText.append(subPage.text);
                        
                        // Segments are joined by a space, except after one that is exactly two
                        // line breaks.
                        if (!subPage.text.equals("\n\n"))
                        {
                            testPageText.append(' ');
                        }
                    }
                    
                    // Includes the separator, so the next segment's offsets start after it.
                    offsetCount = testPageText.length();
                }
            }

            // The last word's offset ends before this separator, so timings stay inside the text.
            if (testPageText.toString().endsWith(" "))
            {
                testPageText.setLength(testPageText.length() - 1);
            }
            
            testPage.text = testPageText.toString();
            
            boolean pageBreak = pages.get(i).pageBreak;
            
            // A break segment stays on this page; with two image segments in a row, the second
            // starts the next page.
            if (pageBreak || ((testPage.imagePath != null) && (i + 1 < pages.size()) && (pages.get(i + 1).imagePath != null)))
            {
                setPageText(testPage);
                break;
            }
            else
            {
                setPageText(testPage);
            }
        }
        
        if (i != -1)
        {
            if (i < pages.size() - 1)
            {
                surplus = pages.subList(i + 1, pages.size());
            }
        }
        else
        {
        	setPageText(pages.get(0));
            surplus = pages.subList(1, pages.size());
        }
        
        return surplus;
	}
	
	private float getFontSize()
	{
		float pixels;
		
		if (fontSize == FontSize.LARGE)
		{
			pixels = getResources().getDimension(R.dimen.karaoke_font_size_large);
		}
		else
		{
			pixels = getResources().getDimension(R.dimen.karaoke_font_size_medium);
		}
		
		return pixels;
	}

	/**
	 * In landscape, the pager's LinearLayout weight is read as a percentage of display width: 1920
	 * px at weight 60 gives 1152. The layout is inflated on each call just for that.
	 */
	private int getKaraokeContentWidth()
	{
		int contentWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			View layout = LayoutInflater.from(getContext()).inflate(R.layout.blob_layout_karaoke_activity, null);
			View container = layout.findViewById(R.id.blob_karaoke_pager);
			
			if (container != null)
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
				float weight = params.weight;
				
				contentWidth = (int) (contentWidth * (weight / 100.0f));
			}
		}
		
		return contentWidth;
	}

	public KaraokePage getPageText() {
		return pageText;
	}
	
	public void setBlob(PublicationStructure.Content blob)
	{
		this.blob = blob;
	}
	
}
