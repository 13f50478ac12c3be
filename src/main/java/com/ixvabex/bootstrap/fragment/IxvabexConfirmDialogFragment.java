/*
 * Shows a modal confirm dialog with a title, a message and one or two buttons, and keeps at most
 * one such dialog in a FragmentManager, tagged with the class name. show first calls dismiss to
 * remove any dialog found under that tag. It then has createInstance copy the arguments into
 * fields and adds the fragment through the overridden show. onCreateDialog later builds the
 * AlertDialog from those fields, and onCancel passes cancellation on to the optional listener.
 */
package com.ixvabex.bootstrap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class IxvabexConfirmDialogFragment extends DialogFragment {

    /**
     * These are set only by createInstance and read by onCreateDialog and onCancel.
     */
    private int mTitleId;
    private int mPositiveButtonTextId;
    private int mNegativeButtonTextId;
    private String mMessage;
    private DialogInterface.OnClickListener mOnClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;

    /**
     * create and show the confirm dialog
     * if cancellable is false, user can't close the dialog even pressing back button.
     * @param onCancelListener can be null
     */
    public static void show(FragmentManager manager, int titleId, String message, int positiveButtonTextId, int negativeButtonTextId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Removing the old dialog first keeps the tag unique, so the next dismiss finds this
        // instance and not an older one.
        IxvabexConfirmDialogFragment.dismiss(manager);
        IxvabexConfirmDialogFragment.createInstance(titleId, message, positiveButtonTextId, negativeButtonTextId, onClickListener, onCancelListener).show(manager, IxvabexConfirmDialogFragment.class.getName());
        // Running the add now lets findFragmentByTag see the new dialog at once, so a dismiss
        // called right after still finds it.
        manager.executePendingTransactions(); // flushing pending transactions
    }

    /**
     * dismiss confirm dialog
     */
    public static void dismiss(FragmentManager manager) {

        if (manager == null) {
            return;
        }

        // Lookup is by the class-name tag, the same tag show uses. A fragment of another type
        // under that tag is left alone.
        Fragment fragment = manager.findFragmentByTag(IxvabexConfirmDialogFragment.class.getName());

        if (fragment instanceof IxvabexConfirmDialogFragment) {
            ((IxvabexConfirmDialogFragment) fragment).dismissAllowingStateLoss();
            // Flushed so that when show calls this, the old dialog is fully gone before the new
            // one is added under the same tag.
            manager.executePendingTransactions(); // flushing pending transactions
        }
    }

    private static IxvabexConfirmDialogFragment createInstance(int titleId, String message, int positiveButtonTextId, int negativeButtonTextId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener){

        IxvabexConfirmDialogFragment myDialogFragment = new IxvabexConfirmDialogFragment();
        myDialogFragment.mTitleId = titleId;
        myDialogFragment.mMessage = message;
        myDialogFragment.mOnCancelListener = onCancelListener;
        myDialogFragment.mPositiveButtonTextId = positiveButtonTextId;
        myDialogFragment.mNegativeButtonTextId = negativeButtonTextId;
        myDialogFragment.mOnClickListener = onClickListener;
        // Always non-cancelable, so back presses and outside taps don't close the dialog and the
        // user must press a button.
        myDialogFragment.setCancelable(false);

        return myDialogFragment;
    }

    @Override
    public void show(FragmentManager manager, String tag){
        // commitAllowingStateLoss lets this run after the host has saved its state, where commit
        // would throw IllegalStateException.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The two builders differ only in theme, and each skips the negative button when its id is
        // 0. Both buttons share mOnClickListener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT) {
                    @Override
                    public AlertDialog.Builder setNegativeButton(int textId,
                                                                 final DialogInterface.OnClickListener listener) {
                        if (textId == 0) { // if cancel button is 0 -> construct as simple dialog
                            return this;
                        }
                        return super.setNegativeButton(textId, listener);
                    }
                }
                : new AlertDialog.Builder(getActivity()) {

                    @Override
                    public AlertDialog.Builder setNegativeButton(int textId,
                                                                 final DialogInterface.OnClickListener listener) {
                        if (textId == 0) { // if cancel button is 0 -> construct as simple dialog
                            return this;
                        }
                        return super.setNegativeButton(textId, listener);
                    }
                })
                .setTitle(mTitleId)
                .setMessage(mMessage)
                .setPositiveButton(mPositiveButtonTextId, mOnClickListener)
                .setNegativeButton(mNegativeButtonTextId, mOnClickListener)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cancel listener may be null, so it is checked before the call.
        if(mOnCancelListener != null)
            mOnCancelListener.onCancel(dialog);
    }
}
