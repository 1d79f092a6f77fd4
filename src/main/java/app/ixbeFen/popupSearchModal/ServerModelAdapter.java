/*
 * Lists searchable items, treated as server entries, as rows in a RecyclerView for the search
 * dialog. The owner supplies the row layout and the list. Each bind first runs the optional custom
 * binder. It then tints the row of the server whose label is saved in default shared preferences,
 * sets a flag image looked up by country code, and sets the title text, highlighting the part it
 * shares with the search tag when a tag is set. Shared preferences are fetched when a holder is
 * created, so binding relies on RecyclerView creating a holder first. A row click reports the
 * dialog, the item and its position to the search result listener.
 */
package app.ixbeFen.popupSearchModal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ixbeFen.R;
import app.ixbeFen.model.ServerListModel;

import ir.mirrajabi.searchdialog.StringsHelper;
import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.SearchResultListener;
import ir.mirrajabi.searchdialog.core.Searchable;

import java.util.ArrayList;
import java.util.List;

public class ServerModelAdapter<T extends Searchable> extends RecyclerView.Adapter<ServerModelAdapter.ViewHolder> {
    protected Context mContext;
    private int mLayout;
    private LayoutInflater mLayoutInflater;
    private List<T> mItems = new ArrayList<>();
    private AdapterViewBinder<T> mViewBinder;
    private SearchResultListener mSearchResultListener;
    private String mSearchTag;
    private boolean mHighlightPartsInCommon = true;
    /**
     * Parsed with Color.parseColor on every highlighted bind, so a malformed string throws
     * IllegalArgumentException at bind time rather than when it is set.
     */
    private String mHighlightColor = "#FFED2E47";
    private BaseSearchDialogCompat mSearchDialog;
    /**
     * Null until the first holder is created in onCreateViewHolder; read on every bind.
     */
    private SharedPreferences prefs;

    public ServerModelAdapter(@NonNull Context context, @LayoutRes int layout, @Nullable AdapterViewBinder<T> viewBinder, @NonNull List<T> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
        mLayout = layout;
        mViewBinder = viewBinder;
    }

    public ServerModelAdapter(@NonNull Context context, @LayoutRes int layout, @NonNull List<T> items) {
        this(context, layout, null, items);
    }

    public ServerModelAdapter(@NonNull Context context, AdapterViewBinder<T> viewBinder, @LayoutRes int layout, @NonNull List<T> items) {
        this(context, layout, viewBinder, items);
    }

    @NonNull
    public List<T> getItems() {
        return mItems;
    }

    /**
     * Swaps the list reference rather than copying its contents, and redraws every row; the
     * dialog's filter callback uses this to show each new result set.
     */
    public void setItems(@NonNull List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Nullable
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * The position doubles as the id, so ids shift whenever the list is replaced or reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public ServerModelAdapter<T> setViewBinder(@Nullable AdapterViewBinder<T> viewBinder) {
        mViewBinder = viewBinder;
        return this;
    }

    @Override
    public ServerModelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fetched here rather than in the constructor; initializeViews reads it, and RecyclerView
        // only binds holders it has already created.
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        View convertView = mLayoutInflater.inflate(mLayout, parent, false);
        // The holder is stored as the view's tag and read back, which links the row view to its
        // holder.
        convertView.setTag(new ViewHolder(convertView));
        return (ViewHolder) convertView.getTag();
    }

    @Override
    public void onBindViewHolder(final ServerModelAdapter.ViewHolder holder, int position) {
        initializeViews(getItem(position), holder, position);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void initializeViews(@Nullable T object, @NonNull ViewHolder holder, int position) {
        // The custom binder runs first, so the fixed steps below override anything it sets on the
        // row background, flag image or title text.
        if (mViewBinder != null) {
            mViewBinder.bind(holder, object, position);
        }
        RelativeLayout root = holder.getViewById(R.id.root);
        TextView text = holder.getViewById(R.id.text);
// A single space is the fallback when no label is saved, which is why the check below excludes it.
// Example: saved label "Germany 1" and item title "Germany 1" give the light green background, and
// any other title gives a transparent one.
final String  lName = prefs.getString("current_selected_server_config_labelName", " ");
        LinearLayout currentSelectServer = holder.getViewById(R.id.currentSelectServer);
        // Highlight the row of the currently selected server
        if(lName.equals(object.getTitle()) && ! lName.equals(" ")){
            currentSelectServer.setBackgroundColor(Color.parseColor("#e7eecc"));
        }
        else {
            currentSelectServer.setBackgroundColor(Color.TRANSPARENT);
        }
        // Flag drawables are named after the lower-case country code
        try {
            // A non-server item throws ClassCastException and a missing code throws
            // NullPointerException; both are caught and logged, and the image is left as it was.
            // Example: code "DE" looks up drawable "de", and an id of 0 means there is no such
            // drawable, so nothing is set.
            String iconName = ((ServerListModel) object).getCountryCode().toLowerCase();
            ImageView image = holder.getViewById(R.id.image);
            int resourceId = image.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
            if (resourceId != 0) {
                image.setImageDrawable(image.getResources().getDrawable(resourceId));
            }
        }
        catch (Exception e){
            Log.i( "FlagError","initializeViews: " + e.getMessage()) ;

        }
        // Highlighting needs both a search tag and the flag enabled; otherwise the plain title is
        // shown. The tag is the raw search box text set by the dialog's filter callback.
        if (mSearchTag != null && mHighlightPartsInCommon) {
            int hColor = Color.parseColor(mHighlightColor);
            CharSequence highlightText = StringsHelper.highlightLCS(object.getTitle(), getSearchTag(), hColor);
            text.setText(highlightText);
        } else {
            text.setText(object.getTitle());
        }
        if (mSearchResultListener != null) {
            // The lambda captures the position at bind time, so it reports the item's index as it
            // stood when this row was last bound.
            holder.getBaseView().setOnClickListener(v -> mSearchResultListener.onSelected(mSearchDialog, object, position));
        }
    }

    public SearchResultListener getSearchResultListener() {
        return mSearchResultListener;
    }

    public void setSearchResultListener(SearchResultListener searchResultListener) {
        mSearchResultListener = searchResultListener;
    }

    public String getSearchTag() {
        return mSearchTag;
    }

    public ServerModelAdapter setSearchTag(String searchTag) {
        mSearchTag = searchTag;
        return this;
    }

    public boolean isHighlightPartsInCommon() {
        return mHighlightPartsInCommon;
    }

    public ServerModelAdapter setHighlightPartsInCommon(boolean highlightPartsInCommon) {
        mHighlightPartsInCommon = highlightPartsInCommon;
        return this;
    }

    public ServerModelAdapter setHighlightColor(String hColor) {
        mHighlightColor = hColor;
        return this;
    }

    public ServerModelAdapter setSearchDialog(BaseSearchDialogCompat searchDialog) {
        mSearchDialog = searchDialog;
        return this;
    }

    /**
     * Hook for extra per-row binding, called before the adapter's own steps on each bind.
     */
    public interface AdapterViewBinder<T> {
        void bind(ServerModelAdapter.ViewHolder holder, T item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        private View mBaseView;

        public ViewHolder(View itemView) {
            super(itemView);
            mBaseView = itemView;
        }

        public View getBaseView() {
            return mBaseView;
        }

        /**
         * Unchecked cast to whatever type the caller assigns the result to; a mismatched type
         * fails with ClassCastException at that assignment.
         */
        @SuppressWarnings("unchecked")
        public <T> T getViewById(int id) {
            return (T) mBaseView.findViewById(id);
        }

        /**
         * Throws NullPointerException if the row has no view with that id.
         */
        public void clearAnimation(int id) {
            mBaseView.findViewById(id).clearAnimation();
        }
    }
}
