/*
 * Shows a confirmation dialog that the user cannot dismiss by backing out, with an optional
 * passcode field. The dialog hands the typed text to a listener. Each show overload first closes
 * any dialog under the class-name tag, then returns if the main listener is null, then builds a
 * configured instance, adds it with a state-loss-tolerant commit and runs pending transactions so
 * it is attached right away. On OK the passcode listener takes precedence over the mirror
 * listener, and the close listener runs afterward. On Cancel only the close listener runs. Flags
 * and listeners live in fields rather than arguments, so a fragment the framework re-creates
 * starts with them unset.
 */
package jp.quatedor.ticket.activity.ticket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.quatedor.ticket.R;

/**
 * パスコードダイアログを表示する.
 *
 */
public class PasscodeDialogFragment extends DialogFragment {

    /**
     * インスタンス生成時に渡された仕分け用引数 true:キャンセル false:消込取り消し
     */
    private boolean mAsConsumed;
    /**
     * 入力されたパスコードを渡す用のリスナー
     */
    private PasscodeListener mListener;
    /**
     * Receives the text on OK only when mListener is null.
     */
    private MirrorPasscodeListener mMirrorListener;
    /**
     * Notified after an OK that reached a passcode or mirror listener, and on every Cancel.
     */
    private DialogListener mDialogListener;
    /**
     * パスコード入力欄を出すか出さないか判定するboolean
     */
    private boolean mNeedInputPasscode;

    /**
     * ダイアログを表示する
     *
     * @param manager          マネージャ
     * @param isConsumed       使用するか否か
     * @param isInputPasscode  パスコード入力するか否か
     * @param passcodeListener 入力されたパスコードを渡す用のリスナー
     */
    public static void show(
            FragmentManager manager, boolean isConsumed, boolean isInputPasscode, PasscodeListener passcodeListener
    ) {
        // Dismissing first keeps at most one instance under the tag.
        dismiss(manager);

        // With no listener nothing is shown, although any earlier dialog is already gone.
        if (passcodeListener == null) return;

        PasscodeDialogFragment.createInstance(isConsumed, isInputPasscode, passcodeListener)
                .show(manager, PasscodeDialogFragment.class.getName());

        // Runs the add now, so a dismiss right after finds the fragment.
        manager.executePendingTransactions();
    }

    /**
     * ダイアログを表示する(ミラー用)
     *
     * @param manager         マネージャ
     * @param isConsumed      使用するか否か
     * @param isInputPasscode パスコード入力するか否か
     * @param mirrorListener  ミラー用パスコード監視リスナー
     * @param dialogListener  パスコードダイアログのリスナー
     */
    public static void show(
            FragmentManager manager, boolean isConsumed, boolean isInputPasscode,
            MirrorPasscodeListener mirrorListener, DialogListener dialogListener
    ) {
        dismiss(manager);

        // Same order as the first overload, keyed on the mirror listener.
        if (mirrorListener == null) return;

        PasscodeDialogFragment.createInstance(isConsumed, isInputPasscode, mirrorListener, dialogListener)
                .show(manager, PasscodeDialogFragment.class.getName());

        manager.executePendingTransactions();
    }

    /**
     * ダイアログを表示する
     *
     * @param manager          マネージャ
     * @param isConsumed       使用するか否か
     * @param isInputPasscode  パスコード入力するか否か
     * @param passcodeListener パスコード監視リスナー
     * @param dialogListener   パスコードダイアログのリスナー
     */
    public static void show(
            FragmentManager manager, boolean isConsumed, boolean isInputPasscode,
            PasscodeListener passcodeListener, DialogListener dialogListener
    ) {
        dismiss(manager);

        // Same order as the first overload, with a close listener added.
        if (passcodeListener == null) return;

        PasscodeDialogFragment.createInstance(isConsumed, isInputPasscode, passcodeListener, dialogListener)
                .show(manager, PasscodeDialogFragment.class.getName());

        manager.executePendingTransactions();
    }

    /**
     * Does nothing for a null manager.
     */
    public static void dismiss(FragmentManager manager) {
        if (manager == null) return;

        Fragment fragment = manager.findFragmentByTag(PasscodeDialogFragment.class.getName());
        if (fragment instanceof PasscodeDialogFragment) {
            ((PasscodeDialogFragment) fragment).dismissAllowingStateLoss();
            manager.executePendingTransactions();
        }
    }

    /**
     * インスタンスの生成 (パスコードダイアログのみ)
     *
     * @param isConsumed       使用するか否か
     * @param isInputPasscode  パスコード入力するか否か
     * @param passcodeListener パスコードリスナー
     */
    private static PasscodeDialogFragment createInstance(
            boolean isConsumed, boolean isInputPasscode, PasscodeListener passcodeListener) {
        PasscodeDialogFragment fragment = new PasscodeDialogFragment();
        // Back presses and outside taps do not close the dialog; only its buttons do.
        fragment.setCancelable(false);
        fragment.mAsConsumed = isConsumed;
        fragment.mListener = passcodeListener;
        fragment.mNeedInputPasscode = isInputPasscode;
        return fragment;
    }

    /**
     * インスタンスの生成 (ポップアップ + パスコードダイアログ)
     *
     * @param isConsumed       使用するか否か
     * @param isInputPasscode  パスコード入力するか否か
     * @param passcodeListener パスコードリスナー
     */
    private static PasscodeDialogFragment createInstance(
            boolean isConsumed, boolean isInputPasscode, PasscodeListener passcodeListener, DialogListener dialogListener) {
        PasscodeDialogFragment fragment = new PasscodeDialogFragment();
        fragment.setCancelable(false);
        fragment.mAsConsumed = isConsumed;
        fragment.mListener = passcodeListener;
        fragment.mNeedInputPasscode = isInputPasscode;
        fragment.mDialogListener = dialogListener;
        return fragment;
    }

    /**
     * ミラー用インスタンス生成
     * ポップアップ + パスコードダイアログ 2重監視用
     *
     * @param isConsumed      使用するか否か
     * @param isInputPasscode パスコード入力するか否か
     * @param mirrorListener  ミラー用パスコードリスナー
     * @param dialogListener  パスコードダイアログのリスナー
     * @return PasscodeDialogFragment
     */
    private static PasscodeDialogFragment createInstance(
            boolean isConsumed, boolean isInputPasscode, MirrorPasscodeListener mirrorListener, DialogListener dialogListener
    ) {

        PasscodeDialogFragment fragment = new PasscodeDialogFragment();
        fragment.setCancelable(false);
        fragment.mAsConsumed = isConsumed;
        fragment.mMirrorListener = mirrorListener;
        fragment.mNeedInputPasscode = isInputPasscode;
        fragment.mDialogListener = dialogListener;
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with allowed state loss keeps a show after onSaveInstanceState from throwing,
        // but the dialog may then be gone after a restore.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        // Inflated even when it is not shown, because the OK handler reads its text either way.
        final EditText editText = (EditText) View.inflate(getActivity(), R.layout.view_passcode_dialog_edittext, null);

        if (mNeedInputPasscode) {
            builder.setView(editText);
        }

        // true selects the title that asks the user to press cancel, false the title for undoing
        // consumption.
        builder.setTitle(mAsConsumed ? "キャンセルを押してください" : "消込取り消し")
                .setMessage("スタッフ以外が操作を行うとチケットが無効になります。ご注意ください。")
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mListener が null の場合は発動しない
                        if (mListener != null) {
                            // The close callback follows the passcode callback, so the receiver
                            // sees the input before the close.
                            mListener.onPasscodeInput(editText.getText().toString(), mAsConsumed);
                            if (mDialogListener != null) {
                                mDialogListener.onDialogClose();
                            }
                        } else if (mMirrorListener != null) {
                            mMirrorListener.onMirrorPasscodeInput(editText.getText().toString(), mAsConsumed);
                            if (mDialogListener != null) {
                                mDialogListener.onDialogClose();
                            }
                        }
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel passes no text and only reports the close.
                        if (mDialogListener != null) {
                            mDialogListener.onDialogClose();
                        }
                    }
                });

        // AlertDialog closes itself after either button is clicked.
        return builder.create();
    }

    /**
     * パスコードを渡すコールバック用インターフェース.
     */
    public interface PasscodeListener {

        /**
         * 入力された内容を利用側で扱う.
         *
         * @param passcode  入力されたパスコード
         * @param isConsume 使用してるか否か
         */
        void onPasscodeInput(String passcode, boolean isConsume);

    }

    /**
     * パスコードを渡すコールバック用インターフェース.
     * ミラー用のリスナー
     */
    public interface MirrorPasscodeListener {
        /**
         * Mirror-side counterpart of onPasscodeInput with the same arguments.
         */
        void onMirrorPasscodeInput(String passcode, boolean isConsume);
    }

    /**
     * ダイアログを閉じるリスナー
     */
    public interface DialogListener {
        /**
         * Called after OK when a passcode or mirror listener was set, and on Cancel.
         */
        void onDialogClose();
    }
}
