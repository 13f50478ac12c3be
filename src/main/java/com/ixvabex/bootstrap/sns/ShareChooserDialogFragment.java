/*
 * Shows share targets, including a QR option, as a two-column grid of buttons in an AlertDialog.
 * An extra button sends the message and URL as plain text through a generic ACTION_SEND intent.
 * createInstance stores the texts and an EnumSet of targets as arguments. onCreate reads them back
 * and builds the adapter, and onCreateDialog places it in a GridView. In each cell, a tap runs the
 * target's share helper (or the QR screen for QRCode), closes the dialog and notifies the optional
 * listener set through setShareTargetSelectedListener.
 */
package com.ixvabex.bootstrap.sns;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.util.EnumSet;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.ticket.QRShareActivity;

public class ShareChooserDialogFragment extends DialogFragment {

    /**
     * Keys into the arguments bundle. createInstance and onCreate must use the same names.
     */
    private static final String ARG_DIALOG_TITLE = "dialogTitle";
    private static final String ARG_MESSAGE_TITLE = "messageTitle";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_URL = "url";
    private static final String ARG_PICTURE_URL = "pictureUrl";
    private static final String ARG_TARGET_APPS = "targetApps";

    /**
     * Package names looked up in the PackageManager. They decide whether a target counts as
     * installed and which colored icon it gets.
     */
    private static final String MAIL_PACKAGE = "com.google.android.gm";
    private static final String LINE_PACKAGE = "jp.naver.line.android";

    /**
     * annotation becomes the message title and pictureId the picture URL. The set travels as a
     * Serializable and is cast back to EnumSet in onCreate.
     */
    public static ShareChooserDialogFragment createInstance(String dialogTitle, String annotation, String message, String url, String pictureId, EnumSet<ShareTargetApp> targetApps) {
        ShareChooserDialogFragment shareChooserDialogFragment = new ShareChooserDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_DIALOG_TITLE, dialogTitle);
        bundle.putString(ARG_MESSAGE_TITLE, annotation);
        bundle.putString(ARG_MESSAGE, message);
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_PICTURE_URL, pictureId);
        bundle.putSerializable(ARG_TARGET_APPS, targetApps);

        shareChooserDialogFragment.setArguments(bundle);
        return shareChooserDialogFragment;
    }

    private String mDialogTitle;
    private String mMessageTitle;
    private String mMessage;
    private String mUrl;
    private String mPictureUrl;
    private TargetAppAdapter mAdapter;

    /**
     * May stay null. Taps then only share and close the dialog.
     */
    private ShareTargetSelectedListener mShareTargetSelectedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments from createInstance. Without them getArguments returns null and
        // the reads below fail.
        Bundle bundle = getArguments();
        mDialogTitle = bundle.getString(ARG_DIALOG_TITLE);
        mMessageTitle = bundle.getString(ARG_MESSAGE_TITLE);
        mMessage = bundle.getString(ARG_MESSAGE);
        mUrl = bundle.getString(ARG_URL);
        mPictureUrl = bundle.getString(ARG_PICTURE_URL);
        // EnumSet iterates in declaration order, so EnumSet.of(QRCode, Line) shows as [Line,
        // QRCode] whatever order the caller used.
        mAdapter = new TargetAppAdapter(getActivity(), (ShareTargetApp[]) ((EnumSet<ShareTargetApp>) bundle.getSerializable(ARG_TARGET_APPS)).toArray(new ShareTargetApp[0]));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridView gridView = new GridView(getActivity());
        gridView.setAdapter(mAdapter);
        // Two columns. The adapter's FrameLayout makes each cell square.
        gridView.setNumColumns(2);

        AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                : new AlertDialog.Builder(getActivity());
        return builder
                .setTitle(mDialogTitle)
                .setView(gridView).setPositiveButton(R.string.share_dialog_button_other, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        // Message and URL are joined by a space, with a null URL turned into an
                        // empty string. For example, "Hi" with a null URL gives "Hi " with a
                        // trailing space.
                        intent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", mMessage, mUrl != null ? mUrl : ""));
                        startActivity(intent);
                        if (mShareTargetSelectedListener != null) {
                            // Called after startActivity returns. The dialog button closes the
                            // dialog itself.
                            mShareTargetSelectedListener.onOtherSelected();
                        }
                    }
                }).create();
    }


    private class TargetAppAdapter extends ArrayAdapter<ShareTargetApp> {
        public TargetAppAdapter(Context context, ShareTargetApp[] objects) {
            // Ids of 0 are passed because getView creates each cell in code rather than inflating
            // a layout.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FrameLayout frameLayout = null;
            Button button = null;

            // A new cell is a FrameLayout with a single centered Button. A recycled cell is reused
            // as it is, and child 0 is taken as that Button.
            if (convertView == null) {
                frameLayout = new FrameLayout(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { // ボタンを正方形にする
                        // Passing the width spec in place of the height spec gives the cell a
                        // height equal to its width.
                        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                    }
                };

                button = new Button(getContext());
                button.setTextColor(Color.BLACK);
                button.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.share_dialog_item_drawable_padding));
                button.setBackgroundColor(Color.TRANSPARENT);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                frameLayout.addView(button, layoutParams);
            } else {
                frameLayout = (FrameLayout) convertView;
                button = (Button) frameLayout.getChildAt(0);
            }


            final ShareTargetApp target = getItem(position);
            try {
                // Throws NameNotFoundException when the package is not installed, which sends
                // control to the catch branch below.
                getActivity().getPackageManager().getApplicationInfo(target.mPackageName, PackageManager.GET_META_DATA);
                // Installed targets get a colored top icon picked by package. A package matching
                // neither constant keeps the icon the button already carries.
                if (target.mPackageName.equals(LINE_PACKAGE)) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, getContext().getResources().getDrawable(R.drawable.line_rectangle), null, null);
                } else if (target.mPackageName.equals(MAIL_PACKAGE)) {
                    button.setCompoundDrawablesWithIntrinsicBounds(null, getContext().getResources().getDrawable(R.drawable.mail_rectangle), null, null);
                }
                button.setText(getString(target.mLabelResId));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The helper gets the texts read in onCreate. The dialog then closes, and
                        // the listener is told the chosen target last.
                        target.mShareIntentHelper.share(getActivity(), mMessageTitle, mMessage, mUrl, mPictureUrl);
                        dismiss();
                        if (mShareTargetSelectedListener != null) {
                            mShareTargetSelectedListener.onTargetSelected(target);
                        }
                    }
                });

            } catch (PackageManager.NameNotFoundException error) {
                // Clearing the listener matters for recycled cells, because a reused button could
                // still carry the previous item's share listener.
                button.setOnClickListener(null);
                // Shows the enum's gray icon and the label, and leaves the button with no action.
                button.setCompoundDrawablesWithIntrinsicBounds(0, target.mDummyIconResId, 0, 0);
                button.setText(getString(target.mLabelResId));
            }


            // The QRCode target's tap opens the QR screen with the URL instead of the
            // helper's share.
            if (target == ShareTargetApp.QRCode) {
                // This runs after the try/catch, so the QR listener replaces whatever the install
                // check set or cleared. The cast requires the host activity to be an
                // AbstractBaseActivity.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        QRShareActivity.start((AbstractBaseActivity) getActivity(),mUrl);
                        dismiss();
                        if (mShareTargetSelectedListener != null) {
                            mShareTargetSelectedListener.onTargetSelected(target);
                        }
                    }
                });
            }

            return frameLayout;
        }
    }

    /**
     * Stored only in a field and not in the arguments, so it applies to this instance alone.
     */
    public void setShareTargetSelectedListener(ShareTargetSelectedListener mListener) {
        this.mShareTargetSelectedListener = mListener;
    }

    public interface ShareTargetSelectedListener {
        void onTargetSelected(ShareTargetApp target);

        void onOtherSelected();
    }

    /**
     * Each constant holds a label resource, the package checked for installation, the helper that
     * does the share, and the icon shown when the install lookup fails.
     */
    public enum ShareTargetApp {
        Line(R.string.share_app_line, LINE_PACKAGE, new LineShareIntentHelper(), R.drawable.line_rectangle_gray),
        Mail(R.string.share_app_mail, MAIL_PACKAGE, new MailShareIntentHelper(), R.drawable.mail_rectangle_gray),
        /**
         * QRCode has no package to look up. Its tap is wired up by the QRCode branch in getView.
         */
        QRCode(R.string.share_app_qr,"", new LineShareIntentHelper(), R.drawable.qr_rect);

        private int mLabelResId;
        private String mPackageName;
        private BaseShareIntentHelper mShareIntentHelper;
        private int mDummyIconResId;

        private ShareTargetApp(int labelResId, String packageName, BaseShareIntentHelper shareIntentHelper, int dummyIconResId) {
            mLabelResId = labelResId;
            mPackageName = packageName;
            mShareIntentHelper = shareIntentHelper;
            mDummyIconResId = dummyIconResId;
        }
    }

}
