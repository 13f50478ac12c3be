/*
 * Shows one tutorial page by inflating the layout whose resource id TutorialPagerAdapter puts in
 * the fragment arguments under the key layoutId.
 */
package jp.quatedor.ticket.activity.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TutorialPage extends Fragment {
    private int layoutId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutId = this.getArguments().getInt("layoutId");
        return inflater.inflate(this.layoutId, container, false);
    }
}
