/*
 * Builds request URLs from ServerUrls, fetches JSON synchronously through get and maps it into
 * bean objects. Every public method returns a Single built with fromCallable, so nothing is sent
 * until subscription and each subscription sends a fresh request. That work runs on whatever
 * thread the subscriber chooses. List endpoints share list, which reads one named array and passes
 * each element, with its index, to a Parser. Network errors, non-2xx codes and a missing array key
 * end the Single with an error, while missing scalar fields fall back to optString or optInt
 * defaults.
 */
package mf.xs.xsgm.model.remote;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.utils.HttpClient;
import app.utils.ServerUrls;
import io.reactivex.Single;
import mf.xs.xsgm.model.bean.ADInfoBean;
import mf.xs.xsgm.model.bean.BookChapterBean;
import mf.xs.xsgm.model.bean.BookDetailBean;
import mf.xs.xsgm.model.bean.BookListBean;
import mf.xs.xsgm.model.bean.CollBookBean;
import mf.xs.xsgm.model.bean.DetialCommentBean;
import okhttp3.Response;

/**
 * 书籍接口和推广服务器：每个请求是一个 Single，在订阅的线程上执行
 */
public class RemoteRepository {

    private static JSONObject get(String url) throws Exception {
        // execute() blocks until the response arrives. try-with-resources closes the response
        // whether parsing succeeds or throws.
        try (Response response = HttpClient.getInstance().executeGet(url).execute()) {
            if (!response.isSuccessful()) {
                // Any non-2xx status becomes an IOException carrying the code and the URL, for
                // example "HTTP 404" followed by the URL; the Single delivers it as onError.
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return new JSONObject(response.body().string());
        }
    }

    private interface Parser<T> {
        /**
         * index is the element's position in the array; getBookChapters uses it as the chapter
         * position.
         */
        T parse(JSONObject o, int index) throws Exception;
    }

    /** 请求一个 JSON 对象，把它的数组 key 的每一项解析成一个 T */
    private static <T> Single<List<T>> list(String url, String key, Parser<T> parser) {
        return Single.fromCallable(() -> {
            // getJSONArray throws when the key is absent or not an array, which fails the Single;
            // an empty array yields an empty list.
            JSONArray array = get(url).getJSONArray(key);
            List<T> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(parser.parse(array.getJSONObject(i), i));
            }
            return items;
        });
    }

    private static String book(String path) {
        return ServerUrls.bookApi() + path;
    }

    private static String encode(String value) {
        // null becomes "", and reserved characters are percent-encoded, so "a b" becomes "a%20b"
        // and "a,b" becomes "a%2Cb".
        return Uri.encode(value == null ? "" : value);
    }

    public static Single<BookDetailBean> getBookDetail(String bookId) {
        return Single.fromCallable(() -> {
            JSONObject o = get(book("/book/" + encode(bookId)));
            BookDetailBean bean = new BookDetailBean();
            bean.set_id(o.optString("_id"));
            bean.setTitle(o.optString("title"));
            bean.setAuthor(o.optString("author"));
            bean.setCover(o.optString("cover"));
            bean.setLongIntro(o.optString("longIntro"));
            bean.setMajorCate(o.optString("majorCate"));
            bean.setWordCount(o.optInt("wordCount"));
            bean.setSocre(o.optString("score", "0"));
            bean.setScoreCount(o.optInt("scoreCount"));
            bean.setRetentionRatio(o.optString("retentionRatio"));
            bean.setLatelyFollower(o.optInt("latelyFollower"));
            bean.setUpdated(o.optString("updated"));
            bean.setLastChapter(o.optString("lastChapter"));
            bean.setForbidForFreeApp(o.optBoolean("isForbidForFreeApp"));
            List<String> tags = new ArrayList<>();
            JSONArray array = o.optJSONArray("tags");
            // The null check makes a missing tags key give an empty list rather than an error.
            for (int i = 0; array != null && i < array.length(); i++) {
                tags.add(array.getString(i));
            }
            bean.setTags(tags);
            return bean;
        });
    }

    public static Single<List<DetialCommentBean>> getHotComments(String bookId) {
        return list(book("/book/" + encode(bookId) + "/comments"), "comments", (o, i) -> {
            DetialCommentBean comment = new DetialCommentBean();
            comment.setNickname(o.optString("nickname"));
            comment.setContent(o.optString("content"));
            return comment;
        });
    }

    public static Single<List<BookListBean>> getRecommendBooks(String bookId) {
        return bookList(book("/book/" + encode(bookId) + "/recommend"));
    }

    public static Single<List<BookListBean>> searchBooks(String query) {
        return bookList(book("/book/search?query=" + encode(query)));
    }

    public static Single<List<BookListBean>> getAuthorBooks(String author) {
        return bookList(book("/book/author?author=" + encode(author)));
    }

    private static Single<List<BookListBean>> bookList(String url) {
        return list(url, "books", (o, i) -> {
            BookListBean bean = new BookListBean();
            bean.set_id(o.optString("_id"));
            bean.setTitle(o.optString("title"));
            bean.setAuthor(o.optString("author"));
            bean.setCover(o.optString("cover"));
            return bean;
        });
    }

    /** 按性别推荐的书（1 男生，2 女生） */
    public static Single<List<CollBookBean>> getGenderBooks(int gender) {
        return collBooks(book("/book/gender?gender=" + gender));
    }

    /** 这些书的最新章节和更新时间 */
    public static Single<List<CollBookBean>> getBookUpdates(List<String> bookIds) {
        // Ids are joined with commas before encoding, so ["a","b"] is sent as id=a%2Cb; an empty
        // list sends id= with nothing after it.
        return collBooks(book("/book/updates?id=" + encode(android.text.TextUtils.join(",", bookIds))));
    }

    private static Single<List<CollBookBean>> collBooks(String url) {
        return list(url, "books", (o, i) -> {
            CollBookBean bean = new CollBookBean();
            bean.set_id(o.optString("_id"));
            bean.setTitle(o.optString("title"));
            bean.setAuthor(o.optString("author"));
            bean.setCover(o.optString("cover"));
            bean.setUpdated(o.optString("updated"));
            bean.setLastChapter(o.optString("lastChapter"));
            return bean;
        });
    }

    /** 一本书的目录（不含正文） */
    public static Single<List<BookChapterBean>> getBookChapters(String bookId) {
        return list(book("/book/" + encode(bookId) + "/chapters"), "chapters", (o, i) -> {
            BookChapterBean chapter = new BookChapterBean();
            chapter.setBookId(bookId);
            // Chapters are numbered from 0 in server order, and BookDbManager uses this number as
            // part of the row key.
            chapter.setPosition(i);
            chapter.setTitle(o.optString("title"));
            chapter.setLink(o.optString("link"));
            return chapter;
        });
    }

    /** 一章的正文 */
    public static Single<String> getChapterBody(String link) {
        // link is appended after /chapter/ as passed; a missing body key yields "".
        return Single.fromCallable(() -> get(book("/chapter/" + link)).optString("body"));
    }

    /** 推广服务器上某个广告位的广告 */
    public static Single<List<ADInfoBean>> getPromotionAds(int position, String deviceId, String androidId,
                                                           String mac, String userAgent) {
        // position is an int and goes in as is, while the four device values are encoded. Empty
        // values, which AdHelper returns when a value is unavailable, are sent as empty
        // parameters.
        String url = ServerUrls.promotion() + "?position=" + position + "&device_id=" + encode(deviceId)
                + "&android_id=" + encode(androidId) + "&mac=" + encode(mac) + "&ua=" + encode(userAgent);
        return list(url, "ads", (o, i) -> {
            ADInfoBean ad = new ADInfoBean();
            ad.setAdImgPath(o.optString("adImgPath"));
            ad.setAdBrief(o.optString("adBrief"));
            ad.setAdAppName(o.optString("adAppName"));
            ad.setAdType(o.optInt("adType"));
            ad.setDownloadUrl(o.optString("downloadUrl"));
            ad.setShowReport(o.optString("showReport"));
            ad.setClickReport(o.optString("clickReport"));
            ad.setDownloadStartReport(o.optString("downloadStartReport"));
            ad.setDownloadEndReport(o.optString("downloadEndReport"));
            ad.setAppInstallReport(o.optString("appInstallReport"));
            return ad;
        });
    }
}

