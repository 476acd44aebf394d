/*
 * Data for one segment of karaoke text: text, per-word timings, link ranges, time span, an
 * optional image and its placement, plus flags that KaraokeTextView.paginate reads when merging
 * segments into one page.
 */
package app.blob.ui.model;

import java.util.Vector;

public class KaraokePage 
{
    public static class LinkRange
    {
        public int start;
        public  int length;
        public String url;
        
        public LinkRange(int start, int length, String url)
        {
            this.start = start;
            this.length = length;
            this.url = url;
        }
    }
    
    public static class WordTiming
    {
        /**
         * After paginate, offset is the exclusive end of a word in the merged text.
         */
        public long time = -1;
        public int offset = -1;
        
        public WordTiming(long time, int offset)
        {
            this.time = time;
            this.offset = offset;
        }
    }
    
	public String text;
	public Vector<WordTiming> wordTimings = new Vector<WordTiming>();
	public Vector<LinkRange> links = new Vector<LinkRange>();
	public long startTime = -1;
	public long endTime = -1;
	public String imagePath;
	// 1 places the image above the text, 3 below it
	public int imagePosition = 1;
	public boolean pageBreak = false;
	public boolean forceNewLine = false;
	public String style = null;

}
