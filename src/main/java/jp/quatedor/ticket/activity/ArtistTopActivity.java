/*
 * Screen for one artist. It reads the artist ID from saved state or the launching intent, adds a
 * TopFragment for that ID on first creation, and looks up the artist in one of two tables chosen
 * by the device language. When no artist is found the activity finishes; otherwise the navigation
 * bar shows the artist's name and a profile button whose click opens the detail URL in a web
 * screen. The ID is kept across recreation and tags each analytics screen event.
 */
package jp.quatedor.ticket.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.feed.TopFragment;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.db.ArtistInboundTable;
import jp.quatedor.ticket.db.ArtistTable;
import jp.quatedor.ticket.model.Artist;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LanguageUltility;

/**
 * アーティストトップ画面
 */
public class ArtistTopActivity extends AbstractBaseActivity {

  /**
   * Key used both for the launching intent's extra and for the saved instance state bundle.
   */
  public static final String ARG_ARTISTID = "arg_artistid";

  /**
   * Table helpers held in static fields and shared by every instance of this screen.
   */
  private static final ArtistTable TABLE = new ArtistTable();
  private static final ArtistInboundTable INBOUND_TABLE = new ArtistInboundTable();

  private String mArtistId;
  private String mDetailUrl;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //アーティストID取得
    if (savedInstanceState != null) {
      // Saved state wins over the intent, so a recreated screen keeps the ID it was showing.
      mArtistId = savedInstanceState.getString(ARG_ARTISTID);
    } else if (getIntent() != null) {
      mArtistId = getIntent().getStringExtra(ARG_ARTISTID);
    }
    setContentView(R.layout.activity_artist_top);

    // A recreated screen gets its TopFragment back from the fragment manager.
    if (savedInstanceState == null) {
      TopFragment mFragment = TopFragment.createInstance(mArtistId);
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.fragment_container, mFragment).commit();
    }

    Artist artist = null;
    // A Japanese locale reads ArtistTable; any other locale reads ArtistInboundTable, whose
    // exceptions are only logged and leave artist null. Without an artist the screen closes.
    if (LanguageUltility.isJa()) {
      artist = TABLE.getByItemId(this, mArtistId);
    } else {
      try {
        artist = INBOUND_TABLE.getByItemId(this, mArtistId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (artist == null) {
      // By this point the fragment add has already been committed; the return skips the navigation
      // bar setup, which needs a non-null artist.
      finish();
      return;
    }
    setNavigationBarResource(artist);
    mDetailUrl = artist.getDetailUrl();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Sent on every start, so coming back to this screen from another one logs the view again.
    Analytics.sendScreenWithId(this, Analytics.ScreenWithId.ARTIST_TOP, mArtistId);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    //アーティストID保存
    outState.putString(ARG_ARTISTID, mArtistId);
  }

  @Override
  public void onImageButtonClick(View view) {
    // The profile button that triggers this is shown only when the detail URL is non-empty; the
    // ARTIST_DETAIL event is sent before the web screen starts.
    Analytics.sendScreenWithId(this, Analytics.ScreenWithId.ARTIST_DETAIL, mArtistId);
    DefaultWebActivity.start(this, mDetailUrl);
  }

  /**
   * ナビゲーションバーセット
   */
  protected void setNavigationBarResource(Artist artist) {
    View navView = findViewById(R.id.navigation_bar);
    // A layout without a navigation bar skips all title and button setup.
    if (navView == null) {
      return;
    }
    TextView title = (TextView) navView.findViewById(R.id.nav_bar_title);
    title.setText(artist.getName());

    ImageButton left = (ImageButton) navView.findViewById(R.id.nav_bar_left_button);
    // On this screen the left button is shown and the right close button is hidden.
    left.setVisibility(View.VISIBLE);
    ImageButton right_cross = (ImageButton) navView.findViewById(R.id.nav_bar_right_button_close);
    right_cross.setVisibility(View.GONE);
    ImageButton showProfile = (ImageButton) navView.findViewById(R.id.nav_bar_Image_button);
    //詳細ページのリンクがある場合のみ表示する
    if (!TextUtils.isEmpty(artist.getDetailUrl())) {
      showProfile.setVisibility(View.VISIBLE);
      showProfile.setImageResource(R.drawable.navigation_bar_btn_profile);
    } else {
      showProfile.setVisibility(View.GONE);
    }
  }

}
