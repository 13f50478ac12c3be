/*
 * Decides which of four memocolle and gacha image buttons, in large and small sizes, a ticket sub
 * cell shows, and routes their taps to the listener. findViews must run first, because it looks
 * the buttons up inside the given TicketSubCell and setButton uses them without checks. setButton
 * treats an empty string as a missing URL and picks one layout per case; every button reports back
 * through onNewMemocolleButtonClick with the cid and its own URL.
 */
package jp.quatedor.ticket.activity.home.tickets;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import jp.quatedor.ticket.R;

public class NewMemocolleCell extends FrameLayout {

    private ImageButton mMemocolleButtonL = null;
    private ImageButton mGachaButtonL = null;
    private ImageButton mMemocolleButtonS = null;
    private ImageButton mGachaButtonS = null;


    public NewMemocolleCell(Context context) {
        super(context);
    }

    // view操作
    void findViews(TicketSubCell childCell) {
        mMemocolleButtonL = (ImageButton)childCell.findViewById(R.id.memocolleLButton);
        mGachaButtonL = (ImageButton)childCell.findViewById(R.id.gachaLButton);
        mMemocolleButtonS = (ImageButton)childCell.findViewById(R.id.memocolleSButton);
        mGachaButtonS = (ImageButton)childCell.findViewById(R.id.gachaSButton);
    }

    /**
     * ボタンセット
     * @param listener
     */
    void setButton(final OnTicketCellClickListener listener, final String cid, final String lcUrl, final String gachaUrl) {
        // Both URLs must be non-null, since equals is called on them. Example: lcUrl set and
        // gachaUrl empty shows only the large memocolle button; both set shows the two small ones
        // side by side.
        if (!lcUrl.equals("") && gachaUrl.equals("")) { // 「くじとリンク」片方のみ -> Lボタンのみ表示
            mMemocolleButtonL.setVisibility(View.VISIBLE);
            mGachaButtonL.setVisibility(View.INVISIBLE);
            mMemocolleButtonS.setVisibility(View.INVISIBLE);
            mGachaButtonS.setVisibility(View.INVISIBLE);
        } else if (lcUrl.equals("") && !gachaUrl.equals("")) { // 「くじとリンク」片方のみ -> Lボタンのみくじ画像で表示
            mMemocolleButtonL.setVisibility(View.INVISIBLE);
            mGachaButtonL.setVisibility(View.VISIBLE);
            mMemocolleButtonS.setVisibility(View.INVISIBLE);
            mGachaButtonS.setVisibility(View.INVISIBLE);
        } else if (!lcUrl.equals("") && !gachaUrl.equals("")) { // 「くじとリンク」両方あり -> Sボタンあり（左右）
            mMemocolleButtonL.setVisibility(View.INVISIBLE);
            mGachaButtonL.setVisibility(View.INVISIBLE);
            mMemocolleButtonS.setVisibility(View.VISIBLE);
            mGachaButtonS.setVisibility(View.VISIBLE);
        } else { // どっちもない
            // With neither URL every button is GONE and gives up its space; in the other cases the
            // hidden buttons are INVISIBLE and still hold theirs.
            mMemocolleButtonL.setVisibility(View.GONE);
            mGachaButtonL.setVisibility(View.GONE);
            mMemocolleButtonS.setVisibility(View.GONE);
            mGachaButtonS.setVisibility(View.GONE);
        }

        // Listeners are attached to all four buttons whatever their visibility; the gacha buttons
        // pass gachaUrl as the second argument of the same callback.
        mMemocolleButtonL.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onNewMemocolleButtonClick(cid, lcUrl);
            }
        });

        mGachaButtonL.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onNewMemocolleButtonClick(cid, gachaUrl);
            }
        });

        mMemocolleButtonS.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onNewMemocolleButtonClick(cid, lcUrl);
            }
        });

        mGachaButtonS.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onNewMemocolleButtonClick(cid, gachaUrl);
            }
        });
    }

}
