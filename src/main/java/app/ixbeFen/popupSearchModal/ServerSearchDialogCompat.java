/*
 * Builds a search dialog that shows server rows through ServerModelAdapter and refreshes them each
 * time the base dialog filters. The title, hint and result listener are kept in fields and applied
 * only when getView runs, so setters called after that don't change the dialog already shown.
 * getView sizes and styles the window and text fields, creates the adapter over the base class's
 * items, and registers a filter listener that passes each new result set and the current search
 * text to that adapter.
 */
package app.ixbeFen.popupSearchModal;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import app.ixbeFen.R;

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.FilterResultListener;
import ir.mirrajabi.searchdialog.core.SearchResultListener;
import ir.mirrajabi.searchdialog.core.Searchable;

import java.util.ArrayList;

public class ServerSearchDialogCompat<T extends Searchable> extends BaseSearchDialogCompat<T> {
    private String mTitle;
    private String mSearchHint;
    private SearchResultListener<T> mSearchResultListener;

    public ServerSearchDialogCompat(Context context, String title, String searchHint, Filter filter, ArrayList<T> items, SearchResultListener<T> searchResultListener) {
        super(context, items, filter, null, null);
        init(title, searchHint, searchResultListener);
    }

    private void init(String title, String searchHint, SearchResultListener<T> searchResultListener) {
        mTitle = title;
        mSearchHint = searchHint;
        mSearchResultListener = searchResultListener;
    }

    @Override
    protected void getView(View view) {
        setContentView(view);
        setCancelable(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Window window = getWindow();
        // The display width in pixels is read so the search box can be stretched to the full
        // screen width below.
        window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;


        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView titleText = view.findViewById(R.id.txt_title);
        EditText searchBoxText = view.findViewById(getSearchBoxId());
        // setMinHeight takes pixels, so 110 gives a different physical height on each screen
        // density.
        searchBoxText.setMinHeight(110);
        searchBoxText.setWidth(deviceWidth);
        titleText.setTextColor(Color.BLACK);
        titleText.setText(mTitle);

        searchBoxText.setHintTextColor(Color.WHITE);
        searchBoxText.setTextColor(Color.BLACK);
        searchBoxText.setHint(mSearchHint);


        view.findViewById(R.id.closeDialog).setOnClickListener(v -> {
           dismiss();
        });

        // The adapter gets both the result listener and this dialog, so a row click reports the
        // dialog along with the selected item.
        ServerModelAdapter adapter = new ServerModelAdapter<T>(getContext(), R.layout.server_adapter_item, getItems());
        adapter.setSearchResultListener(mSearchResultListener);
        adapter.setSearchDialog(this);
        // Refresh the list and the highlighted text whenever the filter runs
        setFilterResultListener(new FilterResultListener<T>() {
            @Override
            public void onFilter(ArrayList<T> items) {
                // The search tag is set before setItems because setItems triggers the redraw that
                // reads it; in the reverse order, rows would be highlighted against the previous
                // search text.
                ServerModelAdapter searchableAdapter = (ServerModelAdapter) getAdapter();
                searchableAdapter.setSearchTag(searchBoxText.getText().toString())
                        .setItems(items);
            }
        });
        setAdapter(adapter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_dialog_compat;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.rv_items;
    }

    @Override
    protected int getSearchBoxId() {
        return R.id.txt_search;
    }


    public ServerSearchDialogCompat setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ServerSearchDialogCompat setSearchHint(String searchHint) {
        mSearchHint = searchHint;
        return this;
    }


    public ServerSearchDialogCompat setSearchResultListener(SearchResultListener<T> searchResultListener) {
        mSearchResultListener = searchResultListener;
        return this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
