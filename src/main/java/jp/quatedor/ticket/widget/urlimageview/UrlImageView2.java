package jp.quatedor.ticket.widget.urlimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 読み込み中と URL が空のときにプレースホルダーを表示する UrlImageView.
 */
public class UrlImageView2 extends UrlImageView {

    public UrlImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param url              画像URL ("" や null はプレースホルダーのみ)
     * @param placeholderResId 読み込み中・URLなしのときの画像
     */
    public void setUrl(String url, int placeholderResId) {
        load(url, placeholderResId);
    }
}
