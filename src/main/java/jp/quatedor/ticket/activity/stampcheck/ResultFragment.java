/*
 * Shows one stamp check result as a centred line of text. The result travels in the fragment
 * arguments as a serialized ResultType, which maps it to its message string.
 */
package jp.quatedor.ticket.activity.stampcheck;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.quatedor.ticket.R;

/**
 * スタンプチェックの結果を表示するフラグメント
 */
public class ResultFragment extends Fragment {

    /**
     * スタンプチェックの結果
     */
    public enum ResultType {
        SUCCESS(R.string.stamp_check_result_success),
        FAILURE(R.string.stamp_check_result_failure),
        NO_TOUCH(R.string.stamp_check_result_no_touch),
        UNSUPPORTED(R.string.stamp_check_result_unsupported);

        /**
         * String resource id that onCreateView shows for this result.
         */
        private final int mMessageId;

        ResultType(int messageId) {
            mMessageId = messageId;
        }
    }

    private static final String ARG_RESULT = "result";

    /**
     * Arguments are used rather than a field, so the result is still there when the system
     * recreates the fragment.
     */
    public static ResultFragment newInstance(ResultType result) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESULT, result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when the fragment was not made through
        // newInstance.
        ResultType result = (ResultType) requireArguments().getSerializable(ARG_RESULT);
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        // Value in scaled pixels, the unit TextView.setTextSize(float) uses.
        view.setTextSize(20);
        view.setText(result.mMessageId);
        return view;
    }
}
