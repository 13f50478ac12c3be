/*
 * Shows one artist's name with a divider beneath it, as a row of the my-list. Create it through
 * inflate, which inflates the layout and then resolves both child views; bind needs those views,
 * so an instance made only by the constructor has null fields and bind would fail.
 */
package jp.quatedor.ticket.activity.home.mylist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.model.Artist;
import jp.quatedor.ticket.widget.textview.AutoShrinkTextView;

/**
 * マイリストの子供セルです。
 * 
 */
public class MyListCell extends FrameLayout {

    private AutoShrinkTextView mTitle;
    private View mDivider = null;

    /**
     * xmlから呼び込む際に使用します。
     * @param context
     * @param attrs
     */
    public MyListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 生成用メソッド。xmlに記述したレイアウトをそのまま取得したい場合に使用します。
     * @param context
     * @return
     */
    public static MyListCell inflate(Context context) {
        MyListCell instance = (MyListCell)View.inflate(context, R.layout.view_my_list_cell, null);
        instance.findViews();
        return instance;
    }

    /**
     * レイアウトのViewIDを紐づけます。
     */
    private void findViews() {
        mTitle = (AutoShrinkTextView)findViewById(R.id.mylist_title);
        mDivider = findViewById(R.id.divider);
    }

    /**
     * このCellに必要な要素をセットします。
     * @param artist 出力するアーティストのモデル
     * @param isLastCell 一番最後のセルであるかどうか(TRUEならDividerを非表示にする)
     */
    public void bind(Artist artist, boolean isLastCell) {
        mTitle.setText(artist.getName());
        // INVISIBLE rather than GONE keeps the divider's space, so the last row keeps the same
        // height as the others.
        mDivider.setVisibility(isLastCell ? View.INVISIBLE : View.VISIBLE);
    }
}
