/*
 * Maps one feed entry from JSON and derives display values from its raw strings. The category code
 * becomes an enum, the publish date is reformatted for the app language, and the video thumbnail's
 * aspect ratio is read from the width and height query parameters of its URL. isValid accepts only
 * entries with a non-empty item ID and a known category.
 */
package jp.quatedor.ticket.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.quatedor.ticket.util.LanguageUltility;

import org.apache.http.util.TextUtils;

/**
 * フィードモデル
 */
public final class Feed extends AbstractModel {

    /**
     * Category codes: "1" is information and "2" is news; any other value, including null, maps to
     * UNKNOWN.
     */
    private static final String CATEGORY_INFORMATION = "1";

    private static final String CATEGORY_NEWS = "2";

    /**
     * Returned by getVideoThumbnailAspectRatio when no ratio can be read.
     */
    public static final float VIDEO_THUMBNAIL_RATIO_UNKNOWN = -1F;

    public enum Category {UNKNOWN, INFORMATION, NEWS }

    @SerializedName("title")
    private String mTitle;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("pubDate")
    private String mPubDate;

    @SerializedName("link")
    private String mLinkUrl;

    @SerializedName("category")
    private String mCategory;

    @SerializedName("artistname")
    private String mArtistName;

    @SerializedName("artistImageUrl")
    private String mArtistImageUrl;

    @SerializedName("androidVideoUrl")
    private String mVideoUrl;

    @SerializedName("videoThumbnail")
    private String mVideoThumbnailUrl;

    /**
     * Per-instance formatters created in the constructor; getPubDate replaces the output formatter
     * on every call.
     */
    private SimpleDateFormat FORMAT_INPUT;
    private SimpleDateFormat FORMAT_OUTPUT;

    private static final String QUERY_KEY_WIDTH = "width";
    private static final String QUERY_KEY_HEIGHT= "height";


    /**
     * This is the only constructor and it is private, so instances are created by reflection, such
     * as Gson, which runs it and sets up the formatters that getPubDate needs.
     */
    private Feed() {
        super(-1L, null);

        FORMAT_INPUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        FORMAT_OUTPUT = new SimpleDateFormat("yyyy/MM/dd(E)", Locale.getDefault());
    }

    public boolean isValid() {
        return !(TextUtils.isEmpty(super.getItemId()) || getCategory() == Category.UNKNOWN);
    }

    public String getArtistImageUrl() {
        return mArtistImageUrl;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public Category getCategory() {

        if (CATEGORY_INFORMATION.equals(mCategory)) {
            return Category.INFORMATION;
        } else if (CATEGORY_NEWS.equals(mCategory)) {
            return Category.NEWS;
        }

        return Category.UNKNOWN;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public String getVideoThumbnailUrl() {
        return mVideoThumbnailUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPubDate() {
        // The locale only affects the day-of-week text in the (E) part: Japanese, Chinese, or
        // English for every other language.
        if(LanguageUltility.isJa()) {
            FORMAT_OUTPUT = new SimpleDateFormat("yyyy/MM/dd(E)", Locale.JAPAN);
        } else if(LanguageUltility.isZh()) {
            FORMAT_OUTPUT = new SimpleDateFormat("yyyy/MM/dd(E)", Locale.CHINA);
        } else {
            FORMAT_OUTPUT = new SimpleDateFormat("yyyy/MM/dd(E)", Locale.ENGLISH);
        }
        String ret = "";
        try {
            // Input in "yyyy-MM-dd HH:mm:ss" form is rewritten as "yyyy/MM/dd(E)", dropping the
            // time. A null or unparsable date gives an empty string.
            ret = FORMAT_OUTPUT.format(FORMAT_INPUT.parse(mPubDate));
        } catch (ParseException | NullPointerException ignored) {
        }
        return ret;
    }

    /**
     * @return 動画サムネイル画像の縦横比（高さ÷幅）またはVIDEO_THUMBNAIL_RATIO_UNKNOWN
     */
    public float getVideoThumbnailAspectRatio() {

        float ratio = VIDEO_THUMBNAIL_RATIO_UNKNOWN;
        try {
            Uri uri = Uri.parse(mVideoThumbnailUrl);
            float width = Float.valueOf(uri.getQueryParameter(QUERY_KEY_WIDTH));
            float height = Float.valueOf(uri.getQueryParameter(QUERY_KEY_HEIGHT));
            // For example, width=640 and height=360 give 360 / 640 = 0.5625. A missing URL or
            // parameter, a non-numeric value, or a zero or negative size leaves -1.
            if (width > 0 && height > 0) {
                ratio = height / width;
            }
        } catch (Exception ignore) { }

        return ratio;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
