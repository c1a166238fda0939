/*
 * Gives a grid one cell per BottomMediaSlider in the list it is handed. Each cell's ImageView
 * shows a bundled default picture when the thumbnail URL is null or empty; otherwise Glide loads
 * the URL into it. Item ids are simply positions.
 */
package ralleren.bsd.backseat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BottomMediaSlider;
import ralleren.bsd.backseat.common.StaticFunctions;

/**
 * Adapter of the web-links slider grid: one thumbnail per link. Links whose thumbnail is not known
 * yet, or does not load, show the default picture.
 */
public class CustomAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept as the same reference the caller passed, not a copy, so getCount and getView always
     * read its current contents; it must not be null.
     */
    private final ArrayList<BottomMediaSlider> mediaSliderList;

    public CustomAdapter(Context context, ArrayList<BottomMediaSlider> mediaSliderList) {
        this.context = context;
        this.mediaSliderList = mediaSliderList;
    }

    @Override
    public int getCount() {
        return mediaSliderList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaSliderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when the grid supplies one. Inflating with attachToRoot false
        // lets the parent add the view itself.
        View itemView = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_media_slider, parent, false);
        try {
            ImageView ivSliderThumbnail = itemView.findViewById(R.id.ivSliderThumbnail);
            String thumbnailUrl = mediaSliderList.get(position).getThumbnailUrl();
            // The empty check matters because BottomMediaSlider starts with thumbnailUrl set to ""
            // until a preview is fetched.
            if (thumbnailUrl == null || thumbnailUrl.isEmpty()) {
                ivSliderThumbnail.setImageResource(R.drawable.ralleren);
            } else {
                // DiskCacheStrategy.ALL caches both the source and the resized image. error()
                // swaps in the default picture if the load fails.
                Glide.with(context)
                        .load(thumbnailUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.ralleren)
                        .into(ivSliderThumbnail);
            }
        } catch (Exception e) {
            // On any exception the message is logged and the view is still returned, so the cell
            // stays in the grid.
            StaticFunctions.WriteinLogFile("CustomAdapter", "[Exception in CustomAdapter:getView] \n[" + e.getLocalizedMessage() + "]\n");
        }
        return itemView;
    }
}
