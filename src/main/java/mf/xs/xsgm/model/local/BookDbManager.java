/*
 * Stores shelf books and their chapter lists in one SQLite database, reached through a lazily
 * created singleton. Books are written whole with replace-on-conflict. Chapters are merged by
 * (book_id, position), so saved chapter text survives a refresh of the chapter list. Reads map
 * each cursor row back into CollBookBean or BookChapterBean, and the multi-row saves run inside
 * one transaction. App.getContext must be non-null when getInstance first runs.
 */
package mf.xs.xsgm.model.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import mf.xs.xsgm.App;
import mf.xs.xsgm.model.bean.BookChapterBean;
import mf.xs.xsgm.model.bean.CollBookBean;

/**
 * 书架和章节的数据库
 */
public class BookDbManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "books.db";
    private static final String TABLE_BOOK = "coll_book";
    private static final String TABLE_CHAPTER = "book_chapter";
    private static volatile BookDbManager sInstance;

    private BookDbManager() {
        super(App.getContext(), DB_NAME, null, 1);
    }

    /**
     * Double-checked locking on the volatile field creates one helper, so every caller shares the
     * same open database.
     */
    public static BookDbManager getInstance() {
        if (sInstance == null) {
            synchronized (BookDbManager.class) {
                if (sInstance == null) {
                    sInstance = new BookDbManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key on the chapter table makes each position unique within a book.
        db.execSQL("CREATE TABLE " + TABLE_BOOK + " (_id TEXT PRIMARY KEY, title TEXT, author TEXT,"
                + " cover TEXT, updated TEXT, last_read TEXT, last_chapter TEXT, is_local INTEGER, is_top INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_CHAPTER + " (book_id TEXT, position INTEGER, title TEXT,"
                + " link TEXT, body TEXT, PRIMARY KEY (book_id, position))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CollBookBean getCollBook(String bookId) {
        List<CollBookBean> books = queryBooks("_id = ?", new String[]{bookId});
        // _id is the primary key, so at most one row matches; an unknown id returns null.
        return books.isEmpty() ? null : books.get(0);
    }

    /** 书架上的书，最近阅读的在前 */
    public List<CollBookBean> getCollBooks() {
        return queryBooks(null, null);
    }

    private List<CollBookBean> queryBooks(String selection, String[] args) {
        List<CollBookBean> books = new ArrayList<>();
        // Rows are ordered by last_read as text, so the newest come first only when the stored
        // format sorts lexically; rows with a null last_read come last. try-with-resources closes
        // the cursor even when mapping fails.
        try (Cursor c = getReadableDatabase().query(TABLE_BOOK, null, selection, args,
                null, null, "last_read DESC")) {
            while (c.moveToNext()) {
                CollBookBean book = new CollBookBean();
                book.set_id(c.getString(c.getColumnIndex("_id")));
                book.setTitle(c.getString(c.getColumnIndex("title")));
                book.setAuthor(c.getString(c.getColumnIndex("author")));
                book.setCover(c.getString(c.getColumnIndex("cover")));
                book.setUpdated(c.getString(c.getColumnIndex("updated")));
                book.setLastRead(c.getString(c.getColumnIndex("last_read")));
                book.setLastChapter(c.getString(c.getColumnIndex("last_chapter")));
                // Stored flags map back with 1 as true and any other value as false.
                book.setLocal(c.getInt(c.getColumnIndex("is_local")) == 1);
                book.setIsTop(c.getInt(c.getColumnIndex("is_top")) == 1);
                books.add(book);
            }
        }
        return books;
    }

    public void saveCollBook(CollBookBean book) {
        ContentValues values = new ContentValues();
        values.put("_id", book.get_id());
        values.put("title", book.getTitle());
        values.put("author", book.getAuthor());
        values.put("cover", book.getCover());
        values.put("updated", book.getUpdated());
        values.put("last_read", book.getLastRead());
        values.put("last_chapter", book.getLastChapter());
        values.put("is_local", book.isLocal() ? 1 : 0);
        values.put("is_top", book.getIsTop() ? 1 : 0);
        // CONFLICT_REPLACE deletes and rewrites any row with the same _id, so every column comes
        // from this bean and null fields overwrite stored values.
        getWritableDatabase().insertWithOnConflict(TABLE_BOOK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveCollBooks(List<CollBookBean> books) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (CollBookBean book : books) {
                // getWritableDatabase returns the same database object, so each insert joins this
                // transaction. An exception skips setTransactionSuccessful, and endTransaction
                // then rolls back every book in the list.
                saveCollBook(book);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteCollBook(CollBookBean book) {
        // Only the shelf row is removed; the book's chapters are deleted separately through
        // deleteBookChapters.
        getWritableDatabase().delete(TABLE_BOOK, "_id = ?", new String[]{book.get_id()});
    }

    public void deleteBookChapters(String bookId) {
        getWritableDatabase().delete(TABLE_CHAPTER, "book_id = ?", new String[]{bookId});
    }

    /** 保存一本书的目录（正文已存的章节保留正文） */
    public void saveBookChapters(List<BookChapterBean> chapters) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (BookChapterBean chapter : chapters) {
                ContentValues values = new ContentValues();
                values.put("book_id", chapter.getBookId());
                values.put("position", chapter.getPosition());
                values.put("title", chapter.getTitle());
                values.put("link", chapter.getLink());
                // Leaving body out of values means an update keeps the stored text, and an insert
                // leaves that column NULL.
                if (chapter.getBody() != null) {
                    values.put("body", chapter.getBody());
                }
                // The row is updated first and inserted only when no row matched. For example,
                // re-saving chapter 5 of a book whose text is stored refreshes its title and link
                // but keeps the text. A duplicate position within the list updates the row written
                // just before.
                if (db.update(TABLE_CHAPTER, values, "book_id = ? AND position = ?",
                        new String[]{chapter.getBookId(), String.valueOf(chapter.getPosition())}) == 0) {
                    db.insert(TABLE_CHAPTER, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 一本书的目录，按章节顺序；正文未下载的章节 body 为 null */
    public List<BookChapterBean> getBookChapters(String bookId) {
        List<BookChapterBean> chapters = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_CHAPTER, null, "book_id = ?",
                new String[]{bookId}, null, null, "position")) {
            while (c.moveToNext()) {
                BookChapterBean chapter = new BookChapterBean();
                chapter.setBookId(bookId);
                chapter.setPosition(c.getInt(c.getColumnIndex("position")));
                chapter.setTitle(c.getString(c.getColumnIndex("title")));
                chapter.setLink(c.getString(c.getColumnIndex("link")));
                chapter.setBody(c.getString(c.getColumnIndex("body")));
                chapters.add(chapter);
            }
        }
        return chapters;
    }
}
