/*
 * Stand-in for cwac-endless's EndlessAdapter, which no package registry serves: wraps a
 * ListAdapter and shows a pending row after its data; when that row is shown,
 * cacheInBackground() runs off the UI thread, then appendCachedData() on it, until
 * cacheInBackground() returns false.
 */
package com.commonsware.cwac.endless;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
    private final Context mContext;
    private final ListAdapter mWrapped;
    private final int mPendingResource;
    private boolean mKeepOnAppending = true;
    private AsyncTask<Void, Void, Boolean> mTask;

    public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        mContext = context;
        mWrapped = wrapped;
        mPendingResource = pendingResource;
    }

    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    protected Context getContext() {
        return mContext;
    }

    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    public Object getItem(int position) {
        return mWrapped.getItem(position);
    }

    /**
     * Returns the position, where cwac-endless passes on the wrapped adapter's item ID.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == mWrapped.getCount() ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < mWrapped.getCount()) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (mTask == null) {
            mTask = new AsyncTask<Void, Void, Boolean>() {
                protected Boolean doInBackground(Void... params) {
                    try {
                        return cacheInBackground();
                    } catch (Exception e) {
                        return null;
                    }
                }

                protected void onPostExecute(Boolean more) {
                    if (more != null) {
                        appendCachedData();
                    }
                    mKeepOnAppending = Boolean.TRUE.equals(more);
                    mTask = null;
                    notifyDataSetChanged();
                }
            }.execute();
        }
        // A new pending row is inflated on every call; cwac-endless keeps and reuses one pending
        // view.
        return LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
    }
}
