/*
 * Supplies the four tutorial pages to the pager. Each page is a TutorialPage created as a field
 * and given its layout resource through its arguments when the pager asks for that position.
 */
package jp.quatedor.ticket.activity.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.quatedor.ticket.R;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    Fragment mTutorial0 = new TutorialPage();
    Fragment mTutorial1 = new TutorialPage();
    Fragment mTutorial2 = new TutorialPage();
    Fragment mTutorial3 = new TutorialPage();

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int page) {
        Fragment tutorial;

        // Positions 0 to 3 map to fragment_tutorial_0 to fragment_tutorial_3, and any other index
        // throws. getCount returning 4 must stay in step with these cases.
        switch (page) {
        case 0 :
            Bundle bundle3 = new Bundle();
            bundle3.putInt("layoutId", R.layout.fragment_tutorial_0);
            // FragmentPagerAdapter calls getItem only for a position it has no fragment for yet,
            // so the arguments are set before the fragment is added.
            mTutorial0.setArguments(bundle3);
            tutorial = mTutorial0;
            break;
        case 1 :
            Bundle bundle = new Bundle();
            bundle.putInt("layoutId", R.layout.fragment_tutorial_1);
            mTutorial1.setArguments(bundle);
            tutorial = mTutorial1;
            break;
        case 2 :
            Bundle bundle2 = new Bundle();
            bundle2.putInt("layoutId", R.layout.fragment_tutorial_2);
            mTutorial2.setArguments(bundle2);
            tutorial = mTutorial2;
            break;
        case 3 :
            Bundle bundle4 = new Bundle();
            bundle4.putInt("layoutId", R.layout.fragment_tutorial_3);
            mTutorial3.setArguments(bundle4);
            tutorial = mTutorial3;
            break;
        default :
            throw new RuntimeException();
        }

        return tutorial;
    }

    @Override
    public int getCount() {
        return 4;
    }
}
