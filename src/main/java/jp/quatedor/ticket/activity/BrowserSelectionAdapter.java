/*
 * List adapter for choosing a browser. Position 0 is always a null entry drawn as the default
 * option, followed by every browser that the AppAuth BrowserSelector finds. The constructor seeds
 * the list and starts a loader on the activity's LoaderManager; BrowserLoader builds BrowserInfo
 * entries off the main thread, and the callbacks rebuild the list from scratch and notify the
 * attached view. getView draws each entry's label and icon and marks custom-tab browsers with a
 * formatted label.
 */
package jp.quatedor.ticket.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

public final class BrowserSelectionAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<BrowserInfo> mBrowsers;

    /**
     * A fixed loader ID, so a new adapter on the same activity reattaches to the existing loader
     * instead of starting a second one.
     */
    private static final int LOADER_ID = 105;

    private static class BrowserLoader extends AsyncTaskLoader<List<BrowserInfo>> {
        private List<BrowserInfo> mResult;

        BrowserLoader(Context context) {
            super(context);
        }

        @Override
        public List<BrowserInfo> loadInBackground() {
            // Each browser's label and icon come from the package manager; this runs on the
            // loader's background thread.
            List<BrowserDescriptor> browsers = BrowserSelector.getAllBrowsers(getContext());
            List<BrowserInfo> appBrowsers = new ArrayList<>(browsers.size());
            PackageManager pm = getContext().getPackageManager();
            for (BrowserDescriptor browserDescriptor : browsers) {
                try {
                    ApplicationInfo browserApplicationInfo =
                            pm.getApplicationInfo(browserDescriptor.packageName, 0);

                    CharSequence appName =
                            pm.getApplicationLabel(browserApplicationInfo);
                    Drawable icon =
                            pm.getApplicationIcon(browserDescriptor.packageName);
                    appBrowsers.add(new BrowserInfo(browserDescriptor, appName, icon));
                } catch (PackageManager.NameNotFoundException nnfe) {
                    // A browser whose package no longer resolves still appears, labelled with its
                    // package name and with no icon.
                    nnfe.printStackTrace();
                    appBrowsers.add(new BrowserInfo(
                            browserDescriptor, browserDescriptor.packageName, null));
                }
            }
            return appBrowsers;
        }

        @Override
        public void deliverResult(List<BrowserInfo> result) {
            // After a reset the result is dropped, neither cached nor delivered.
            if (isReset()) {
                mResult = null;
                return;
            }
            mResult = result;
            super.deliverResult(result);
        }

        @Override
        protected void onStartLoading() {
            // A cached list is shown at once, and forceLoad still runs afterwards, so every start
            // rescans the installed browsers and delivers again.
            if (mResult != null) {
                deliverResult(mResult);
            }
            forceLoad();
        }

        @Override
        protected void onReset() {
            // Clearing the cache on reset and on cancel keeps onStartLoading from redelivering old
            // data.
            mResult = null;
        }

        @Override
        public void onCanceled(List<BrowserInfo> browsers) {
            mResult = null;
            super.onCanceled(browsers);
        }
    }

    private final class BrowserLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<List<BrowserInfo>> {

        @Override
        public Loader<List<BrowserInfo>> onCreateLoader(int i, Bundle bundle) {
            return new BrowserLoader(mContext);
        }

        @Override
        public void onLoadFinished(
                Loader<List<BrowserInfo>> loader, List<BrowserInfo> browserInfoList) {
            // Starting from a fresh list that holds only the default entry keeps repeated
            // deliveries from adding the same browsers twice.
            initializeItemList();
            mBrowsers.addAll(browserInfoList);
            notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<List<BrowserInfo>> loader) {
            // After a reset only the default entry remains.
            initializeItemList();
            notifyDataSetChanged();
        }
    }

    public BrowserSelectionAdapter(Activity activity) {
        mContext = activity;
        initializeItemList();
        activity.getLoaderManager().initLoader(LOADER_ID, null, new BrowserLoaderCallbacks());
    }

    private void initializeItemList() {
        mBrowsers = new ArrayList<>();
        // The leading null stands for the default option, so getItem(0) returns null and callers
        // must handle that.
        mBrowsers.add(null);
    }

    @Override
    public int getCount() {
        return mBrowsers.size();
    }

    @Override
    public BrowserSelectionAdapter.BrowserInfo getItem(int position) {
        return mBrowsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // get data
        BrowserSelectionAdapter.BrowserInfo info = mBrowsers.get(position);

        // A recycled cell is reused when given; a new one is inflated only when view is null.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.view_browser_selection_cell, parent, false);
        }
        TextView labelView = (TextView) view.findViewById(R.id.browser_label);
        ImageView iconView = (ImageView) view.findViewById(R.id.browser_icon);

        if (info == null) {
            labelView.setText(R.string.browser_appauth_default_label);
            iconView.setImageResource(R.drawable.ic_launcher);
        } else {
            CharSequence label = info.mLabel;
            if (info.mDescriptor.useCustomTab) {
                // custom_tab_label is a format string that receives the browser's label.
                labelView.setText(String.format(mContext.getString(R.string.custom_tab_label), label));
            } else {
                labelView.setText(label);
            }
            // A null mIcon, from the fallback in the loader, clears the icon view.
            iconView.setImageDrawable(info.mIcon);
        }

        return view;
    }

    /**
     * Pairs the AppAuth descriptor with the label and icon read for its package; its fields are
     * final and set only in the constructor.
     */
    static final class BrowserInfo {
        final BrowserDescriptor mDescriptor;
        final CharSequence mLabel;
        final Drawable mIcon;

        BrowserInfo(BrowserDescriptor descriptor, CharSequence label, Drawable icon) {
            mDescriptor = descriptor;
            mLabel = label;
            mIcon = icon;
        }
    }

}
