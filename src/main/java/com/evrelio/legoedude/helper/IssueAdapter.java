/*
 * Supplies grid cells for a list of issues, choosing a delete, download-progress or finished
 * layout from the edit mode, the device size and each issue's download state. A parallel list of
 * weak bitmap references, indexed by the same position as values, caches decoded thumbnails so
 * that getView and updateCell can reuse them. When a thumbnail file is missing, the cell shows a
 * spinner and the issue is queued on AppDetails.thumbQ; updateCell can later redraw just that
 * visible cell. Download and delete icons are scaled once in the constructor and drawn onto
 * thumbnails by overlay and overlayDelete.
 */
package com.evrelio.legoedude.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.legoedude.R;
import com.evrelio.legoedude.content.AppDetails;
import com.evrelio.legoedude.content.Issue;
import com.evrelio.legoedude.content.Issue.DownloadState;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

// adapter provide inflated view with issue data (for use in GridView)
public class IssueAdapter extends ArrayAdapter<Issue> {
  public Boolean thumbLoop = false;
  public final ArrayList<Issue> values;
  /**
   * Download badge scaled from dnl to 50 dp on 7-inch tablets that are not Kindles, and to 35 dp
   * everywhere else.
   */
  public Bitmap dl;
  /**
   * Delete badge scaled from dlt using the same size rule as dl.
   */
  public Bitmap delete;
  public Bitmap dnl;
  public Bitmap dlt;

  /**
   * Held weakly and dereferenced in updateCell without a null check, so it must be set before
   * updateCell runs.
   */
  public WeakReference<GridView> gridView;

  /**
   * One entry per issue at the same index as values; a cleared reference is treated by getView as
   * a cache miss, and the thumbnail is decoded again.
   */
  public ArrayList<WeakReference<Bitmap>> imgRef;

  public IssueAdapter(final Context context, final ArrayList<Issue> values) {
    super(context, R.layout.tab_issue_download_cell, R.id.issueName, values);
    this.values = values;
    imgRef = new ArrayList<WeakReference<Bitmap>>();
    // Prefills empty references so that get(position) and set(position, ...) are valid for every
    // starting index.
    for (int i = 0; i < values.size(); i++) {
      imgRef.add(new WeakReference(null));
    }
    dnl = BitmapFactory.decodeResource(context.getResources(), R.drawable.download);
    if (AppDetails.isTablet) {
      int iconSize;
      // Example: at density 2.0, a 7-inch non-Kindle tablet gets 50 dp = 100 px, while other
      // tablets and phones get 35 dp = 70 px.
      if (AppDetails.is7inchTablet && !AppDetails.isKindle)
        iconSize = Math.round(dipToPixels(getContext(), 50f));
      else
        iconSize = Math.round(dipToPixels(getContext(), 35f));
      dl = Bitmap.createScaledBitmap(dnl, iconSize, iconSize, true);
    } else {
      dl = Bitmap.createScaledBitmap(dnl, Math.round(dipToPixels(getContext(), 35f)), Math.round(dipToPixels(getContext(), 35f)), true);
    }
    dlt = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete);
    if (AppDetails.isTablet) {
      int iconSize;
      if (AppDetails.is7inchTablet && !AppDetails.isKindle)
        iconSize = Math.round(dipToPixels(getContext(), 50f));
      else
        iconSize = Math.round(dipToPixels(getContext(), 35f));
      delete = Bitmap.createScaledBitmap(dlt, iconSize, iconSize, true);
    } else {
      delete = Bitmap.createScaledBitmap(dlt, Math.round(dipToPixels(getContext(), 35f)), Math.round(dipToPixels(getContext(), 35f)), true);
    }
  }

  @Override
  public void notifyDataSetChanged () {
    super.notifyDataSetChanged();
  }

  /**
   * Inflates a new cell on every call and ignores convertView, then fills in the name, the date or
   * status, the progress and the thumbnail.
   */
  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    View rowView = null;
    ViewHolder holder = new ViewHolder();
    Issue issue = null;
    // An out-of-range position falls back to the last issue, or to the first for a negative index;
    // on an empty list the fallback itself throws.
    try {
      issue = values.get(position);
    } catch (final Exception err) {
      Log.i("Issue Adapter", "Issue for Cell was null");
      if (position >= values.size())
        issue = values.get(values.size() - 1);
      else
        issue = values.get(0);
    }
    LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    final DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
    final String date = dateInstance.format(issue.date);
    // build RowView
    if (AppDetails.editMode) {
      // Edit mode uses the delete layouts, shows names in grey and keeps every cell enabled.
      if (AppDetails.isTablet) {
        if (AppDetails.is7inchTablet)
          rowView = inflater.inflate(R.layout.tab7_issue_delete_cell, parent, false);
        else
          rowView = inflater.inflate(R.layout.tab_issue_delete_cell, parent, false);
      } else {
        rowView = inflater.inflate(R.layout.phn_issue_delete, parent, false);
      }
      holder = new ViewHolder();
      holder.textView = (TextView)rowView.findViewById(R.id.issueName);
      holder.date = (TextView)rowView.findViewById(R.id.date);
      holder.textView.setText(issue.displayName);
      holder.textView.setTextColor(Color.GRAY);
      holder.date.setText(date);
      rowView.setTag(holder);
      rowView.setEnabled(true);
    } else { // displays the download progress

      if (AppDetails.isTablet) {
        if (AppDetails.is7inchTablet)
          rowView = inflater.inflate(R.layout.tab7_issue_download_cell, parent, false);
        else
          rowView = inflater.inflate(R.layout.tab_issue_download_cell, parent, false);
      } else {
        rowView = inflater.inflate(R.layout.phn_issue_download, parent, false);
      }
      holder = new ViewHolder();
      holder.textView = (TextView)rowView.findViewById(R.id.issueName);
      holder.progressBar = (ProgressBar)rowView.findViewById(R.id.downloadProgressBar);
      holder.date = (TextView)rowView.findViewById(R.id.date);
      rowView.setTag(holder);
      // A completed issue discards the download layout that was just inflated and uses the
      // grid-cell layout instead, so it gets no progress bar and issue.setProgressBar is not
      // called.
      if (issue.getDownloadState() == DownloadState.COMPLETE) {
        if (holder.textView.getTag() != null) {
          if (((String)holder.textView.getTag()).equalsIgnoreCase("down"))
            holder.textView.setTag("com");
        }
        if (AppDetails.isTablet) {
          if (AppDetails.is7inchTablet)
            rowView = inflater.inflate(R.layout.tab7_issue_gridcell, parent, false);
          else
            rowView = inflater.inflate(R.layout.tab_issue_gridcell, parent, false);
        } else {
          rowView = inflater.inflate(R.layout.phn_issue_gridcell, parent, false);
        }
        holder.textView = (TextView)rowView.findViewById(R.id.issueName);
        holder.date = (TextView)rowView.findViewById(R.id.date);
        holder.textView.setText(issue.displayName);
        holder.date.setText(date);
        // Issues for which getFirstView is true get a blue name; the rest get black.
        if (issue.getFirstView()) {
          holder.textView.setTextColor(Color.rgb(71, 130, 180));
        } else {
          holder.textView.setTextColor(Color.BLACK);
        }
        holder.progressBar = null;
        rowView.setTag(holder);
      } else {
        holder.textView.setText(issue.displayName);
        // Not-started issues show their date and a hidden bar; queued issues show the queued
        // string; any other state shows a visible bar and is tagged "down".
        if (issue.getDownloadState() == DownloadState.NOT_STARTED) {
          holder.textView.setTag("not");
          holder.progressBar.setVisibility(View.INVISIBLE);
          holder.date.setText(date);
        } else {
          holder.date.setText("");
          holder.textView.setTextColor(Color.GRAY);
          if (issue.getDownloadState() == DownloadState.QUEUED) {
            holder.date.setText(R.string.download_q);
            holder.progressBar.setVisibility(View.INVISIBLE);
          } else {
            holder.textView.setTag("down");
            holder.progressBar.setVisibility(View.VISIBLE);
          }
        }
        // The bar's maximum is the number of files to download, so a progress of 10 with a maximum
        // of 40 fills a quarter of the bar.
        holder.progressBar.setMax(issue.getNumFilesToDownload());
        holder.progressBar.setProgress(issue.getProgress().intValue());
        // Gives the issue a reference to this cell's bar, so the bar can be updated later without
        // rebinding the cell.
        issue.setProgressBar(holder.progressBar);
        // Only not-started issues stay tappable; queued and downloading cells are disabled.
        if (issue.getDownloadState() == DownloadState.NOT_STARTED) {
          rowView.setEnabled(true);
        } else {
          rowView.setEnabled(false);
        }
      }
    }
    // check for thumb
    final File file = new File(issue.localUrl + "t.jpg");
    holder.thumb = (ImageView)rowView.findViewById(R.id.issueThumb);
    holder.spinner = (ProgressBar)rowView.findViewById(R.id.iSpinner);
    holder.frame = (FrameLayout)rowView.findViewById(R.id.tileFrame);

    // Adds the delete badge to the cached thumbnail; on an empty cache overlayDelete returns null,
    // which clears the image until the file branch below sets one.
    if (AppDetails.editMode) {
      holder.thumb.setImageBitmap(overlayDelete(imgRef.get(position).get(), delete));
    }
    // Cache miss: either the thumbnail file has not arrived yet, or it is decoded from disk.
    if (imgRef.get(position).get() == null) {
      // Every getView call that finds no file shows the spinner and queues the issue again.
      if (!file.exists()) {
        holder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        try {
          if (holder.spinner != null) {
            holder.spinner.setVisibility(View.VISIBLE);
            holder.thumb.setVisibility(View.INVISIBLE);
          } else {
            holder.spinner = (ProgressBar)rowView.findViewById(R.id.iSpinner);
            holder.spinner.setVisibility(View.VISIBLE);
            holder.thumb.setVisibility(View.INVISIBLE);
          }
        } catch (final Exception err) {
          Log.d("Issue Adapter", err.toString());
        }
        AppDetails.thumbQ.addToQueue(issue, AppDetails.currentPublication.title);
      } else {
        holder.spinner = null;
        Bitmap b = decodeFile(issue.localUrl + "t.jpg", holder.thumb);
        // Only not-started issues outside edit mode get the download badge, and the cache stores
        // the badged bitmap.
        if (issue.getDownloadState() == DownloadState.NOT_STARTED) {
          if (!AppDetails.editMode)
            b = overlay(b, dl);
        }
        imgRef.set(position, new WeakReference(b));
        if (b != null) {
          // Limits the thumbnail's layout width to the cell's width.
          if (holder.thumb.getLayoutParams().width > rowView.getLayoutParams().width) {
            holder.thumb.getLayoutParams().width = rowView.getLayoutParams().width;
          }
          holder.thumb.setImageBitmap(b);
          if (AppDetails.editMode) {
            holder.thumb.setImageBitmap(overlayDelete(imgRef.get(position).get(), delete));
          }
        }
      }
    } else {
      // check if download complete and stored vs loaded in mem
      if (issue.getDownloadState() == DownloadState.NOT_STARTED) {
        holder.thumb.setImageBitmap(imgRef.get(position).get());
      } else {
        // A "com" or "down" tag makes the code decode the file again, replace the cached bitmap
        // and then clear the tag, so a downloading cell does not keep showing an older cached
        // image.
        if (holder.textView.getTag() != null) {
          if (((String)holder.textView.getTag()).equalsIgnoreCase("com") || ((String)holder.textView.getTag()).equalsIgnoreCase("down")) { // fetch from file again
            Bitmap b = decodeFile(issue.localUrl + "t.jpg", holder.thumb);
            imgRef.set(position, new WeakReference(b));
            holder.textView.setTag(""); // clear tag.
          }
        }
        holder.thumb.setImageBitmap(imgRef.get(position).get());
      }
      if (AppDetails.editMode) {
        holder.thumb.setImageBitmap(overlayDelete(imgRef.get(position).get(), delete));
      }
    }
    holder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // Below Honeycomb, the frame also gets the shelf background drawable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      holder.frame.setBackgroundResource(R.drawable.middle_shelf);
    }
    return rowView;
  }

  /**
   * Returns a new bitmap 3 dp larger on each axis, with bmp1 shifted down by the padding and bmp2
   * in the top-right corner; returns null if either input is null. Example: at density 2.0, a
   * 200x300 thumbnail gives padding 6 and a 206x306 result, with a 70 px badge drawn at x 136, y
   * 0.
   */
  public Bitmap overlay(final Bitmap bmp1, final Bitmap bmp2) {
    Bitmap bmOverlay = null;
    if (bmp1 != null && bmp2 != null) {
      final int padding = Math.round(IssueAdapter.dipToPixels(getContext(), 3));
      bmOverlay = Bitmap.createBitmap(bmp1.getWidth() + padding, bmp1.getHeight() + padding, bmp1.getConfig());

      final Canvas canvas = new Canvas(bmOverlay);
      canvas.drawBitmap(bmp1, 0, padding, null);

      canvas.drawBitmap(bmp2, canvas.getWidth() - bmp2.getWidth(), 0, null);
    }
    return bmOverlay;
  }

  /**
   * Decodes the whole file at full size; any failure, including a missing file, returns null.
   * Try-with-resources closes the stream.
   */
  public Bitmap decodeFile(final String p, final ImageView iv) {
    Bitmap b = null;
    final BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;

    final File t = new File(p);
    try (FileInputStream fis = new FileInputStream(t)) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      b = BitmapFactory.decodeStream(fis, null, options);
    } catch (final Exception ex) {
    }
    return b;
  }

  /**
   * Recycles each cached bitmap that is still reachable and not yet recycled; the references
   * themselves stay in imgRef.
   */
  public void cleanAllImages() {
    for (final WeakReference<Bitmap> img : imgRef) {
      if (img.get() != null) {
        if (!img.get().isRecycled())
          img.get().recycle();
      }
    }
  }

  /**
   * Runs the same recycling pass as cleanAllImages.
   */
  public void nullAllImages() {
    for (final WeakReference<Bitmap> img : imgRef) {
      if (img.get() != null) {
        if (!img.get().isRecycled())
          img.get().recycle();
      }
    }
  }

  /**
   * Draws bmp2 at the top-left corner of a same-size copy of bmp1; returns null if either input is
   * null. Unlike overlay, it adds no padding.
   */
  public Bitmap overlayDelete(final Bitmap bmp1, final Bitmap bmp2) {
    Bitmap bmOverlay = null;
    if (bmp1 != null && bmp2 != null) {
      bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
      final Canvas canvas = new Canvas(bmOverlay);
      canvas.drawBitmap(bmp1, new Matrix(), null);
      canvas.drawBitmap(bmp2, new Matrix(), null);
    }
    return bmOverlay;
  }

  /**
   * Removes the issue's cache slot and recycles its bitmap; later entries in imgRef shift down by
   * one, and values is left untouched here.
   */
  public void removeImage(final Issue issue) {
    int idx;
    try {
      // An issue not in values gives -1, and the method returns without changing anything.
      idx = values.indexOf(issue);
      if (idx <= -1)
        return;
    } catch (final Exception e) {
      Log.d("Remove image", e.toString());
      return;
    }
    try {
      final WeakReference<Bitmap> img = imgRef.get(idx);
      imgRef.remove(idx);
      // If the reference was already cleared, get() returns null; the exception this causes is
      // caught and logged.
      img.get().recycle();
    } catch (final Exception e) {
      Log.d("Remove image", e.toString());
      return;
    }
  }

  /**
   * Redraws only the thumbnail of one visible cell. The list position is mapped to a child index
   * by subtracting the first visible position: issue 12 with first visible position 8 is child 4.
   */
  public void updateCell(final Issue issue) {
    if (issue == null) {
      Log.d("Adpater Updating single cell", "nul issue");
      return;
    }
    final int position = values.indexOf(issue);
    View rowView;
    ViewHolder holder;
    // A position outside the visible range yields no child, and the method returns at the null
    // check below.
    rowView = this.gridView.get().getChildAt(position - this.gridView.get().getFirstVisiblePosition());
    holder = new ViewHolder();
    if (rowView == null) {
      Log.d("Adpater Updating single cell", "nul view");
      return;
    }

    final File file = new File(issue.localUrl + "t.jpg");
    holder.thumb = (ImageView)rowView.findViewById(R.id.issueThumb);
    holder.spinner = (ProgressBar)rowView.findViewById(R.id.iSpinner);

    if (AppDetails.editMode) {
      holder.thumb.setImageBitmap(overlayDelete(imgRef.get(position).get(), delete));
    }
    // The file is still missing, so the spinner shows again; unlike getView, nothing is queued
    // here.
    if (!file.exists()) {
      holder.thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      try {
        if (holder.spinner != null) {
          holder.spinner.setVisibility(View.VISIBLE);
          holder.thumb.setVisibility(View.INVISIBLE);
        } else {
          holder.spinner = (ProgressBar)rowView.findViewById(R.id.iSpinner);
          holder.spinner.setVisibility(View.VISIBLE);
          holder.thumb.setVisibility(View.INVISIBLE);
        }
      } catch (final Exception err) {
        Log.d("Issue Adapter", err.toString());
      }
    } else {
      // Uses spinner without a null check, so the cell layout must contain iSpinner.
      holder.spinner.setVisibility(View.GONE);
      holder.thumb.setVisibility(View.VISIBLE);
      holder.spinner.clearAnimation();
      Bitmap b = decodeFile(issue.localUrl + "t.jpg", holder.thumb);
      if (issue.getDownloadState() == DownloadState.NOT_STARTED) {
        if (!AppDetails.editMode)
          b = overlay(b, dl);
      }
      // As in getView, the cache keeps the badged bitmap, so the next cache hit shows the badge.
      imgRef.set(position, new WeakReference(b));
      if (b != null) {
        holder.thumb.setImageBitmap(b);
        if (AppDetails.editMode)
          holder.thumb.setImageBitmap(overlayDelete(imgRef.get(position).get(), delete));
      }
    }
  }

  /**
   * Holds a cell's child views; getView builds a new one on every call instead of reusing one.
   */
  private static class ViewHolder {
    public TextView textView;
    public ImageView thumb;
    public ProgressBar progressBar;
    public TextView date;
    public ProgressBar spinner;
    public FrameLayout frame;
  }

  /**
   * Converts dp to pixels using the display density; 35 dp at density 3.0 gives 105.0.
   */
  public static float dipToPixels(final Context context, final float dipValue) {
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
  }
}
