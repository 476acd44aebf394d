/*
 * Array adapter that renders publication records as list rows, with views reused through a
 * ViewHolder stored in each row's tag. loadCursor replaces the contents from a database cursor.
 * getView derives each row's status label, button and bars from the record's download and purchase
 * status, and takes the cover icon from an in-memory cache. A missing icon is fetched by
 * IconDownloadTask on a shared four-thread executor, which tries the local file first, then the
 * API. The task saves a downloaded icon as PNG, caches it, and sets it on the row only if that row
 * still shows the same position. The context must implement PurchaseListener, which receives
 * button clicks.
 */
package app.fenmezo.download;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.account.purchase.ApiClient;
import app.account.purchase.ReaderUtils;
import app.data.sync.PublicationTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import uk.velteza.wps.R;

public class PublicationListAdapter extends ArrayAdapter<PublicationTable.PublicationRecord>
{
    private static class ViewHolder
    {
        /**
         * The position this row was last bound to. IconDownloadTask compares it with its own
         * position so a recycled row never shows another item's icon.
         */
        public int position;

        public ImageView icon;
        public View iconOverlay;
        public TextView title;
        public TextView subtitle;
        public TextView downloadStatus;
        public Button button;
        public LinearLayout progressBarHolder;
        public ProgressBar progressBar;
        public LinearLayout perfBarHolder;
        public ProgressBar perfBar;
        public View completionFlash;
    }

    /**
     * Receives the publication code when a row's button is clicked, through PurchaseClickListener.
     */
    public interface PurchaseListener
    {
        void onPurchase(String pubCode);
    }

    /**
     * Loads one cover icon off the main thread and hands the result to onPostExecute on the UI
     * thread.
     */
    private class IconDownloadTask extends AsyncTask<Void, Void, Bitmap>
    {
        public int position;
        public String pubCode;
        public ViewHolder holder;

        public IconDownloadTask(int position, String pubCode, ViewHolder holder)
        {
            this.position = position;
            this.pubCode = pubCode;
            this.holder = holder;
        }

        @Override
        public Bitmap doInBackground(Void... voids)
        {
            // The locally stored icon is used first, and the network is tried only when that
            // returns null.
            Bitmap bitmap = ReaderUtils.loadCoverIcon(pubCode);
            if (bitmap == null) {
                try {
                    // The outer catch covers failure to open the connection. The inner one covers
                    // reading, and its finally disconnects once a connection exists.
                    HttpURLConnection connection = ApiClient.openConnection("download-publication-icon", pubCode);
                    try {
                        int responseCode = connection.getResponseCode();
                        // Any response other than 200 leaves the bitmap null, so nothing is saved
                        // or cached.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = connection.getInputStream();
                            // decodeStream returns null for data it cannot decode, which also
                            // leaves the bitmap null.
                            Bitmap decoded = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            bitmap = decoded;
                        } else {
                            String message = "Error " + responseCode + " while retrieving bitmap from " + connection.getURL();
                        }
                    } catch (IOException e) {
                        String message = "Read error from download-publication-icon: " + e.getMessage();
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    String message = "Connection error from download-publication-icon: " + e.getMessage();
                }
                // Only a freshly downloaded icon is written to the cover file; an icon read from
                // that file is not rewritten. PNG is lossless, so the quality value of 100 has no
                // effect.
                if (bitmap != null) {
                    String message = "Will download cover icon for " + pubCode;
                    File file = ReaderUtils.getCoverIconFile(pubCode);
                    // A write failure is swallowed, and the bitmap is still returned and shown.
                    try (FileOutputStream outStream = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    } catch (IOException e) {
                        String errorMessage = "Error writing cover icon to " + file + "\n" + e;
                    }
                }
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap)
        {
            if (bitmap != null) {
                // The icon is cached even when the row has moved on, so the next getView for this
                // code finds it without starting another task.
                iconCache.put(pubCode, bitmap);
                // Holders are shared by recycled rows. If this holder was rebound, for example
                // from position 3 to 15, only the cache is updated.
                if (holder.position == position)
                    holder.icon.setImageBitmap(bitmap);
            }
        }
    }

    public final LayoutInflater inflater;
    public PurchaseListener listener;
    /**
     * Keyed by publication code and never trimmed; entries are added in
     * IconDownloadTask.onPostExecute.
     */
    public Map<String, Bitmap> iconCache;

    public PublicationListAdapter(Context context)
    {
        // getView builds its rows itself, so no ArrayAdapter item layout is given.
        super(context, -1);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast throws ClassCastException unless the context implements PurchaseListener.
        listener = (PurchaseListener) context;
        iconCache = new HashMap<String, Bitmap>();
    }

    public void loadCursor(Cursor cursor)
    {
        // Rewinds to before the first row so the loop reads every row, even if the cursor was
        // already moved. Rows that fromCursor returns as null are skipped.
        cursor.moveToPosition(-1);
        clear();
        while (cursor.moveToNext()) {
            PublicationTable.PublicationRecord item = PublicationTable.fromCursor(cursor);
            if (item != null)
                add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.library_publication_item, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.publication_icon);
            holder.iconOverlay = convertView.findViewById(R.id.publication_icon_overlay);
            holder.title = convertView.findViewById(R.id.publication_title);
            holder.subtitle = convertView.findViewById(R.id.publication_subtitle);
            holder.downloadStatus = convertView.findViewById(R.id.publication_download_status);
            holder.button = convertView.findViewById(R.id.publication_button);
            holder.progressBarHolder = convertView.findViewById(R.id.publication_progress_bar_holder);
            holder.progressBar = convertView.findViewById(R.id.publication_progress_bar);
            holder.perfBarHolder = convertView.findViewById(R.id.publication_perf_bar_holder);
            holder.perfBar = convertView.findViewById(R.id.publication_perf_bar);
            holder.completionFlash = convertView.findViewById(R.id.publication_completion_flash);
            // The holder is stored as the tag so a recycled convertView reuses its looked-up
            // views.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PublicationTable.PublicationRecord item = getItem(position);

        String str = item.title;
        holder.title.setText(str);
        str = item.subtitle;
        if (str != null) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(str);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // A resId of 0 means no status text. The download status is checked first, and only
        // download status 0 falls through to a purchase-status label. For example, download 0 with
        // purchase 14 shows the registering text, while download 2 shows the downloaded text
        // whatever the purchase status.
        int resId = 0;
        holder.iconOverlay.setVisibility(View.VISIBLE);
        int downloadStatus = item.downloadStatus;
        int purchaseStatus = item.purchaseStatus;
        switch (downloadStatus) {
            case 0:
                switch (purchaseStatus) {
                    case 13:
                        resId = R.string.pub_ps_purchasable;
                        break;
                    case 18:
                        resId = R.string.pub_ps_locked;
                        break;
                    case 14:
                        resId = R.string.pub_ps_registering;
                        break;
                    case 16:
                        resId = R.string.pub_ps_register_failed;
                        break;
                    case 15:
                        resId = R.string.pub_ps_register_retry;
                        break;
                    case 11:
                        resId = R.string.pub_ps_google_play_pending;
                        break;
                    case 12:
                        resId = R.string.pub_ps_google_play_invalid;
                        break;
                }
                break;
            case 1:
            case 4:
                resId = R.string.pub_status_download_started;
                break;
            case 2:
                resId = R.string.pub_status_downloaded;
                break;
            case 6:
            case 8:
                resId = R.string.pub_status_downloading_update;
                break;
            case 7:
                resId = R.string.pub_status_downloaded_update;
                break;
            case 9:
                resId = R.string.pub_status_deleting;
                break;
            // Statuses 3 and 5 hide the icon overlay and show text only for purchase status 18.
            case 3:
            case 5:
                holder.iconOverlay.setVisibility(View.GONE);
                if (purchaseStatus == 18)
                    resId = R.string.pub_ps_locked;
                break;
        }
        if (resId != 0) {
            holder.downloadStatus.setText(resId);
            holder.downloadStatus.setVisibility(View.VISIBLE);
        } else {
            holder.downloadStatus.setVisibility(View.GONE);
        }

        // The button shows the price for an item that is purchasable and not downloaded, and is
        // hidden while that price is null. It shows add or update when a download is pending, and
        // is hidden otherwise. For example, download 0 with purchase 13 and a null price hides the
        // button.
        if (purchaseStatus == 13 && downloadStatus == 0) {
            if (item.price != null) {
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setText(item.price);
            } else {
                holder.button.setVisibility(View.GONE);
            }
        } else if (item.isDownloadPending()) {
            holder.button.setVisibility(View.VISIBLE);
            resId = downloadStatus == 0 ?
                    R.string.publication_list_button_label_add : R.string.publication_list_button_label_update;
            holder.button.setText(resId);
        } else {
            holder.button.setVisibility(View.GONE);
        }
        // A new listener is attached on every bind, even when the button is hidden, so a recycled
        // row always points at its current item.
        holder.button.setOnClickListener(new PurchaseClickListener(this, item));

        // -1 marks no progress; any other value goes straight to the bar.
        if (item.progressMetric != -1) {
            holder.progressBarHolder.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(item.progressMetric);
        } else {
            holder.progressBarHolder.setVisibility(View.GONE);
        }
        if (item.mainTestScore != null) {
            holder.perfBarHolder.setVisibility(View.VISIBLE);
            holder.perfBar.setProgress(item.mainTestScore);
        } else {
            holder.perfBarHolder.setVisibility(View.GONE);
        }

        // Only 103 shows the completion flash; 102 and every other value hide it.
        switch (item.completeness) {
            case 102:
            default:
                holder.completionFlash.setVisibility(View.GONE);
                break;
            case 103:
                holder.completionFlash.setVisibility(View.VISIBLE);
                break;
        }

        // Set before the icon task starts so that task's position can match it.
        holder.position = position;
        String pubCode = item.code;
        Bitmap bitmap = iconCache.get(pubCode);
        // A null bitmap clears the icon left from the row's previous item while the download runs.
        holder.icon.setImageBitmap(bitmap);
        // Tasks in flight are not tracked, so a row bound again before its icon arrives starts
        // another task.
        if (bitmap == null) {
            IconDownloadTask task = new IconDownloadTask(position, pubCode, holder);
            // The executor is created on first need and shared through ReaderUtils as a pool of
            // four threads.
            if (ReaderUtils.iconExecutor == null)
                ReaderUtils.iconExecutor = Executors.newFixedThreadPool(4);
            task.executeOnExecutor(ReaderUtils.iconExecutor);
        }
        return convertView;
    }
}
