/*
 * Stores one row per clip in the "videos" table of videos.db at schema version 1, mapping Video
 * fields to columns and back (srtFilepath to the srt column). Each method opens the database
 * through the helper's readable or writable getter. Reads return every clip at once, in start-time
 * order.
 */
package talbevan.com.smartdashcam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved clips, one row each.
 */
public class VideosDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "videos";

    public VideosDatabase(Context context) {
        super(context, "videos.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is a TEXT primary key, so two clips with the same id cannot both be stored.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, name TEXT, path TEXT, thumb TEXT, srt TEXT,"
                + " duration INTEGER, size INTEGER, lock INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert_video(Video video) {
        ContentValues values = new ContentValues();
        values.put("id", video.id);
        values.put("name", video.name);
        values.put("path", video.path);
        values.put("thumb", video.thumb);
        values.put("srt", video.srtFilepath);
        values.put("duration", video.duration);
        values.put("size", video.size);
        values.put("lock", video.lock);
        // SQLiteDatabase.insert returns -1 on a constraint failure, with no exception; that result
        // is ignored here, so a duplicate id keeps the old row.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public int get_total_files() {
        // queryNumEntries returns a long, which is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * Oldest first: an id is the clip's start time in milliseconds.
     */
    public List<Video> get_all_videos() {
        List<Video> videos = new ArrayList<>();
        // The numeric cast keeps the order right where plain text sorting would put "999" after
        // "1000"; an id that is not a number casts to 0 and sorts first.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "CAST(id AS INTEGER)");
        while (cursor.moveToNext()) {
            Video video = new Video();
            video.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            video.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            video.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            video.thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
            video.srtFilepath = cursor.getString(cursor.getColumnIndexOrThrow("srt"));
            video.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
            video.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
            video.lock = cursor.getInt(cursor.getColumnIndexOrThrow("lock"));
            videos.add(video);
        }
        // The whole table is loaded into the list before the cursor is closed.
        cursor.close();
        return videos;
    }

    public void delete_video(String id) {
        // The id is bound as a parameter; an id with no row deletes nothing.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }
}
