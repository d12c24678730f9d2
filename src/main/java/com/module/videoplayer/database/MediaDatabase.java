/*
 * Keeps a local SQLite store of per-video metadata and playback state, plus a table of decoder
 * names with the media types each one handles. One lazily created instance owns a
 * SQLiteOpenHelper. On first open the helper creates both tables; after a version bump it
 * recreates any missing table and adds the columns that older files lack. Callers save a video
 * with addMediaFile, which updates the row matching the file path or inserts a new one, and read
 * rows back as MediaFileData through getMediaFiles or a raw selection. Array fields are stored as
 * single text values through the VideoUtils serializers and split again on read, while codec rows
 * are filled by addCodecInfo and matched with LIKE patterns in isCodecSupported.
 */
package com.module.videoplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.SupportedCodecData;
import com.module.videoplayer.log.AppContextHolder;
import com.module.videoplayer.log.VideoUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaDatabase {

    /**
     * Both getters go through the helper, which opens the file on first use and runs onCreate or
     * onUpgrade at that moment. The first call can therefore be slower than later ones, and it
     * throws if the file cannot be opened.
     */
    public SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    /**
     * File name handed to the helper, which places it in the app's databases directory.
     */
    private final static String DATABASE_NAME = "s_video_player.db";
    /**
     * Read by onUpgrade as major*10000 + minor*100 + build, so 10105 splits into 1, 1 and 5.
     * Raising it makes SQLiteOpenHelper call onUpgrade once for each existing file at its next
     * open.
     */
    private final static int DATABASE_VERSION = 10105;

    private final static String DB_TABLE_MEDIAFILE = "DB_TABLE_MEDIAFILE";
    private final static String DB_TABLE_CODECINFO = "DB_TABLE_CODECINFO";

    /**
     * Column names of the media table, spliced into SQL text as they are. Renaming a constant
     * changes the column the code asks for, while existing files keep the old name.
     */
    private final static String DB_RECORD_DISPLAYNAME = "DB_RECORD_DISPLAYNAME";
    private final static String DB_RECORD_FILEPATH = "DB_RECORD_FILEPATH";
    private final static String DB_RECORD_FOLDERPATH = "DB_RECORD_FOLDERPATH";
    private final static String DB_RECORD_SUBTITLEPATH = "DB_RECORD_SUBTITLEPATH";
    private final static String DB_RECORD_ROTATE = "DB_RECORD_ROTATE";
    private final static String DB_RECORD_VIDEOCODEC = "DB_RECORD_VIDEOCODEC";
    private final static String DB_RECORD_VIDEOCODEC_LONG = "DB_RECORD_VIDEOCODEC_LONG";
    private final static String DB_RECORD_AUDIOCODEC = "DB_RECORD_AUDIOCODEC";
    private final static String DB_RECORD_AUDIOCODEC_LONG = "DB_RECORD_AUDIOCODEC_LONG";
    private final static String DB_RECORD_AUDIOLANG = "DB_RECORD_AUDIOLANG";
    private final static String DB_RECORD_SUBTITLELANG = "DB_RECORD_SUBTITLELANG";
    private final static String DB_RECORD_SUBTITLENAME = "DB_RECORD_SUBTITLENAME";
    private final static String DB_RECORD_FILESIZE = "DB_RECORD_FILESIZE";
    private final static String DB_RECORD_DURATION = "DB_RECORD_DURATION";
    private final static String DB_RECORD_AUDIOINDEX = "DB_RECORD_AUDIOINDEX";
    private final static String DB_RECORD_AUDIOSAMPLERATE = "DB_RECORD_AUDIOSAMPLERATE";
    private final static String DB_RECORD_AUDIOCHANNELS = "DB_RECORD_AUDIOCHANNELS";
    private final static String DB_RECORD_AUDIOBITRATE = "DB_RECORD_AUDIOBITRATE";
    private final static String DB_RECORD_SUBTITLEINDEX = "DB_RECORD_SUBTITLEINDEX";
    private final static String DB_RECORD_NEWTAG = "DB_RECORD_NEWTAG";
    private final static String DB_RECORD_PLAYEDPOSITION = "DB_RECORD_PLAYEDPOSITION";
    private final static String DB_RECORD_VIDEOBITRATE = "DB_RECORD_VIDEOBITRATE";
    private final static String DB_RECORD_FRAMEWIDTH = "DB_RECORD_FRAMEWIDTH";
    private final static String DB_RECORD_FRAMEHEIGHT = "DB_RECORD_FRAMEHEIGHT";
    private final static String DB_RECORD_FRAMERATE = "DB_RECORD_FRAMERATE";
    private final static String DB_RECORD_MIRROR = "DB_RECORD_MIRROR";
    private final static String DB_RECORD_PLAYBACKSPEED = "DB_RECORD_PLAYBACKSPEED";

    /**
     * Columns of the codec table: a codec name and a text of the media types it handles, both
     * matched with LIKE in isCodecSupported.
     */
    private final static String DB_RECORD_CODECNAME = "DB_RECORD_CODECNAME";
    private final static String DB_RECORD_SUPPORTEDTYPES = "DB_RECORD_SUPPORTEDTYPES";

    /**
     * Set once in the private constructor; every database access goes through it.
     */
    private DatabaseHelper helper = null;

    /**
     * Routes SQLiteOpenHelper's lifecycle callbacks to createTables and upgradeTables of the
     * enclosing instance. As an inner class it needs that instance, so it is built only in the
     * constructor.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when no database file exists yet, during the first getReadableDb or
            // getWritableDb call.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Splits the stored version into its parts. For an old version of 10003: 10003/10000 =
            // 1, (10003/100)%100 = 0, 10003%100 = 3, giving "1.0.3".
            int oldMajor = oldVersion / 10000;
            int oldMinor = (oldVersion / 100) % 100;
            int oldBuild = oldVersion % 100;
            String oldBuildNumber = String.format("%d.%d.%d", oldMajor, oldMinor, oldBuild);
            upgradeTables(db, oldBuildNumber);
        }
    }

    /**
     * Declared volatile so that a thread seeing a non-null reference in the unlocked check also
     * sees a fully constructed object.
     */
    private static volatile MediaDatabase instance;

    /**
     * Double-checked locking. The outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from building two helpers.
     */
    public static MediaDatabase getInstance() {
        if (instance == null) {
            synchronized (MediaDatabase.class) {
                if (instance == null) instance = new MediaDatabase();
            }
        }
        return instance;
    }

    private MediaDatabase() {
        // Creating the helper opens no file; the context taken from AppContextHolder at this
        // moment is the one the helper keeps for as long as the static instance lives.
        helper = new DatabaseHelper(AppContextHolder.getContext());
    }

    /**
     * Called from onCreate with the database the helper is opening. SQLiteOpenHelper already runs
     * onCreate inside its own transaction, so this one nests inside it and commits with it.
     */
    private void createTables(SQLiteDatabase db) {
        db.beginTransaction();

        // No column has a key or constraint, so SQL alone allows two rows with the same path;
        // addMediaFile looks the path up first to avoid that. Numeric columns default to 0, except
        // playback speed, which defaults to 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_MEDIAFILE +
                " (" +
                DB_RECORD_DISPLAYNAME + " TEXT, " +
                DB_RECORD_FILEPATH + " TEXT, " +
                DB_RECORD_FOLDERPATH + " TEXT, " +
                DB_RECORD_SUBTITLEPATH + " TEXT, " +
                DB_RECORD_ROTATE + " TEXT, " +
                DB_RECORD_VIDEOCODEC + " TEXT, " +
                DB_RECORD_VIDEOCODEC_LONG + " TEXT, " +
                DB_RECORD_AUDIOCODEC + " TEXT, " +
                DB_RECORD_AUDIOCODEC_LONG + " TEXT, " +
                DB_RECORD_AUDIOLANG + " TEXT, " +
                DB_RECORD_SUBTITLELANG + " TEXT, " +
                DB_RECORD_SUBTITLENAME + " TEXT, " +
                DB_RECORD_FILESIZE + " INTEGER default 0, " +
                DB_RECORD_DURATION + " INTEGER default 0, " +
                DB_RECORD_AUDIOINDEX + " TEXT, " +
                DB_RECORD_AUDIOSAMPLERATE + " TEXT, " +
                DB_RECORD_AUDIOCHANNELS + " TEXT, " +
                DB_RECORD_AUDIOBITRATE + " TEXT, " +
                DB_RECORD_SUBTITLEINDEX + " TEXT, " +
                DB_RECORD_NEWTAG + " INTEGER default 0, " +
                DB_RECORD_PLAYEDPOSITION + " INTEGER default 0, " +
                DB_RECORD_VIDEOBITRATE + " INTEGER default 0, " +
                DB_RECORD_FRAMEWIDTH + " INTEGER default 0, " +
                DB_RECORD_FRAMEHEIGHT + " INTEGER default 0, " +
                DB_RECORD_FRAMERATE + " INTEGER default 0, " +
                DB_RECORD_MIRROR + " INTEGER default 0, " +
                DB_RECORD_PLAYBACKSPEED + " INTEGER default 1" + ");"
        );

        // Codec table: each addCodecInfo call adds a row, and names are not unique.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_CODECINFO +
                " (" +
                DB_RECORD_CODECNAME + " TEXT, " +
                DB_RECORD_SUPPORTEDTYPES + " TEXT" + ");"
        );

        // Success is marked before ending, so both CREATE statements commit together with the
        // helper's outer transaction.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Creates missing tables and adds columns that older schema versions lack
    private void upgradeTables(SQLiteDatabase db, String oldBuildNumber) {
        // Nests inside the helper's transaction in the same way as createTables, since onUpgrade
        // also runs inside one.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // For a table that already exists, this statement does nothing and the table keeps its
            // old columns, which the checks below fill in. Only a table that was never created
            // gets the full current column set here.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_MEDIAFILE +
                    " (" +
                    DB_RECORD_DISPLAYNAME + " TEXT, " +
                    DB_RECORD_FILEPATH + " TEXT, " +
                    DB_RECORD_FOLDERPATH + " TEXT, " +
                    DB_RECORD_SUBTITLEPATH + " TEXT, " +
                    DB_RECORD_ROTATE + " TEXT, " +
                    DB_RECORD_VIDEOCODEC + " TEXT, " +
                    DB_RECORD_VIDEOCODEC_LONG + " TEXT, " +
                    DB_RECORD_AUDIOCODEC + " TEXT, " +
                    DB_RECORD_AUDIOCODEC_LONG + " TEXT, " +
                    DB_RECORD_AUDIOLANG + " TEXT, " +
                    DB_RECORD_SUBTITLELANG + " TEXT, " +
                    DB_RECORD_SUBTITLENAME + " TEXT, " +
                    DB_RECORD_FILESIZE + " INTEGER default 0, " +
                    DB_RECORD_DURATION + " INTEGER default 0, " +
                    DB_RECORD_AUDIOINDEX + " TEXT, " +
                    DB_RECORD_AUDIOSAMPLERATE + " TEXT, " +
                    DB_RECORD_AUDIOCHANNELS + " TEXT, " +
                    DB_RECORD_AUDIOBITRATE + " TEXT, " +
                    DB_RECORD_SUBTITLEINDEX + " TEXT, " +
                    DB_RECORD_NEWTAG + " INTEGER default 0, " +
                    DB_RECORD_PLAYEDPOSITION + " INTEGER default 0, " +
                    DB_RECORD_VIDEOBITRATE + " INTEGER default 0, " +
                    DB_RECORD_FRAMEWIDTH + " INTEGER default 0, " +
                    DB_RECORD_FRAMEHEIGHT + " INTEGER default 0, " +
                    DB_RECORD_FRAMERATE + " INTEGER default 0, " +
                    DB_RECORD_MIRROR + " INTEGER default 0, " +
                    DB_RECORD_PLAYBACKSPEED + " INTEGER default 1" + ");"
            );


            db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_CODECINFO +
                    " (" +
                    DB_RECORD_CODECNAME + " TEXT, " +
                    DB_RECORD_SUPPORTEDTYPES + " TEXT" + ");"
            );

            // The query serves only to read the column names from the cursor; no row is read.
            // getColumnIndex returns -1 for a name the table lacks.
            cursor = db.rawQuery("SELECT * FROM " + DB_TABLE_MEDIAFILE, null);
            if (cursor != null) {
                int audioIndexIndex = cursor.getColumnIndex(DB_RECORD_AUDIOINDEX);
                // Each missing column is added with ALTER TABLE. Existing rows get NULL, or the
                // declared default for columns that have one. Only these nine columns are checked,
                // so a column added to the CREATE statement but not listed here never reaches
                // tables made by an older version.
                if (audioIndexIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_AUDIOINDEX + " TEXT");

                int audioChannelsIndex = cursor.getColumnIndex(DB_RECORD_AUDIOCHANNELS);
                if (audioChannelsIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_AUDIOCHANNELS + " TEXT");

                int subtitleIndexIndex = cursor.getColumnIndex(DB_RECORD_SUBTITLEINDEX);
                if (subtitleIndexIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_SUBTITLEINDEX + " TEXT");

                int subtitleNameIndex = cursor.getColumnIndex(DB_RECORD_SUBTITLENAME);
                if (subtitleNameIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_SUBTITLENAME + " TEXT");

                int audioLangIndex = cursor.getColumnIndex(DB_RECORD_AUDIOLANG);
                if (audioLangIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_AUDIOLANG + " TEXT");

                int mirrorIndex = cursor.getColumnIndex(DB_RECORD_MIRROR);
                // Because MIRROR and PLAYBACKSPEED are added with defaults, rows stored before the
                // upgrade read back as 0 and 1.
                if (mirrorIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_MIRROR + " INTEGER default 0");

                int playbackSpeedIndex = cursor.getColumnIndex(DB_RECORD_PLAYBACKSPEED);
                if (playbackSpeedIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_PLAYBACKSPEED + " INTEGER default 1");

                int videoCodecLongIndex = cursor.getColumnIndex(DB_RECORD_VIDEOCODEC_LONG);
                if (videoCodecLongIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_VIDEOCODEC_LONG + " TEXT");

                int audioCodecLongIndex = cursor.getColumnIndex(DB_RECORD_AUDIOCODEC_LONG);
                if (audioCodecLongIndex < 0)
                    db.execSQL("ALTER TABLE " + DB_TABLE_MEDIAFILE
                            + " ADD COLUMN " + DB_RECORD_AUDIOCODEC_LONG + " TEXT");
            }
        } catch (SQLiteException ex) {

        } finally {
            // An SQLiteException from any step skips the remaining checks without a log entry. The
            // transaction below is still marked successful, so the statements that already ran are
            // kept.
            if (cursor != null)
                cursor.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Upserts by file path. Fields holding a value go into ContentValues, the path is looked up,
     * and the matching row is updated, or a new row is inserted if none matches. Fields left out
     * keep their stored value on update and take the column default on insert. It returns true
     * whenever it returns, including after a logged SQLiteException.
     */
    public boolean addMediaFile(MediaFileData data) {
        // The transaction is opened before the lookup, so the lookup and the write below run as
        // one unit and commit together at the end.
        getWritableDb().beginTransaction();
        ContentValues values = new ContentValues();
        // Text fields are put only when non-empty, so an empty name or path never blanks a stored
        // one.
        if (data.getName() != null && data.getName().length() > 0)
            values.put(DB_RECORD_DISPLAYNAME, data.getName());
        if (data.getFilePath() != null && data.getFilePath().length() > 0)
            values.put(DB_RECORD_FILEPATH, data.getFilePath());
        if (data.getFolderPath() != null && data.getFolderPath().length() > 0)
            values.put(DB_RECORD_FOLDERPATH, data.getFolderPath());
        // Unlike the other text fields, an empty subtitle path is written, so passing "" clears a
        // stored subtitle path.
        if (data.getSubtitlePath() != null) values.put(DB_RECORD_SUBTITLEPATH, data.getSubtitlePath());
        if (data.getRotate() != null && data.getRotate().length() > 0) values.put(DB_RECORD_ROTATE, data.getRotate());
        if (data.getVideoCodec() != null && data.getVideoCodec().length() > 0) values.put(DB_RECORD_VIDEOCODEC, data.getVideoCodec());
        if (data.getVideoCodecLong() != null && data.getVideoCodecLong().length() > 0) values.put(DB_RECORD_VIDEOCODEC_LONG, data.getVideoCodecLong());
        // Each array is serialized into one text value, which getMediaFiles reverses with the
        // matching deserializer. A null or zero-length array leaves the column untouched.
        if (data.getAudioCodecs() != null && data.getAudioCodecs().length > 0) values.put(DB_RECORD_AUDIOCODEC, VideoUtils.serializeStrings(data.getAudioCodecs()));
        if (data.getAudioCodecsLong() != null && data.getAudioCodecsLong().length > 0) values.put(DB_RECORD_AUDIOCODEC_LONG, VideoUtils.serializeStrings(data.getAudioCodecsLong()));
        if (data.getAudioLangs() != null && data.getAudioLangs().length > 0) values.put(DB_RECORD_AUDIOLANG, VideoUtils.serializeStrings(data.getAudioLangs()));
        if (data.getSubtitleLangs() != null && data.getSubtitleLangs().length > 0) values.put(DB_RECORD_SUBTITLELANG, VideoUtils.serializeStrings(data.getSubtitleLangs()));
        if (data.getSubtitleNames() != null && data.getSubtitleNames().length > 0) values.put(DB_RECORD_SUBTITLENAME, VideoUtils.serializeStrings(data.getSubtitleNames()));
        // Values below 1 count as unknown and are skipped, so a 0 never overwrites a known size or
        // duration.
        if (data.getFileSize() > 0) values.put(DB_RECORD_FILESIZE, data.getFileSize());
        if (data.getDuration() > 0) values.put(DB_RECORD_DURATION, data.getDuration());
        if (data.getAudioIndexes() != null && data.getAudioIndexes().length > 0) values.put(DB_RECORD_AUDIOINDEX, VideoUtils.serializeInts(data.getAudioIndexes()));
        if (data.getAudioSampleRates() != null && data.getAudioSampleRates().length > 0) values.put(DB_RECORD_AUDIOSAMPLERATE, VideoUtils.serializeInts(data.getAudioSampleRates()));
        if (data.getAudioChannels() != null && data.getAudioChannels().length > 0) values.put(DB_RECORD_AUDIOCHANNELS, VideoUtils.serializeInts(data.getAudioChannels()));
        if (data.getAudioBitrates() != null && data.getAudioBitrates().length > 0) values.put(DB_RECORD_AUDIOBITRATE, VideoUtils.serializeInts(data.getAudioBitrates()));
        if (data.getSubtitleIndexes() != null && data.getSubtitleIndexes().length > 0) values.put(DB_RECORD_SUBTITLEINDEX, VideoUtils.serializeInts(data.getSubtitleIndexes()));
        // Uses >= 0, so a position of 0 is stored and resets progress on update; a negative
        // position leaves the stored one as it is.
        if (data.getPlayedPosition() >= 0) values.put(DB_RECORD_PLAYEDPOSITION, data.getPlayedPosition());

        if (data.getBitrate() > 0) values.put(DB_RECORD_VIDEOBITRATE, data.getBitrate());
        if (data.getFrameWidth() > 0) values.put(DB_RECORD_FRAMEWIDTH, data.getFrameWidth());
        if (data.getFrameHeight() > 0) values.put(DB_RECORD_FRAMEHEIGHT, data.getFrameHeight());
        // These columns are declared INTEGER, but SQLite's INTEGER affinity keeps a value with no
        // exact integer form as a real, so 1.5 stays 1.5 while 30.0 becomes 30. The readers use
        // getFloat.
        if (data.getFrameRate() > 0) values.put(DB_RECORD_FRAMERATE, data.getFrameRate());
        if (data.getPlaybackSpeed() > 0) values.put(DB_RECORD_PLAYBACKSPEED, data.getPlaybackSpeed());
        // Mirror also uses >= 0, so mode 0 is written and a negative mode leaves the stored one
        // unchanged.
        if (data.getMirrorMode() >= 0) values.put(DB_RECORD_MIRROR, data.getMirrorMode());

        Cursor cursor = null;
        try {
            // The path is stored as it is and bound as the key, so "/v/it's.mp4" stays itself.
            String whereClause = DB_RECORD_FILEPATH + " = ?";
            // The lookup and the update share this clause and argument, so the update touches
            // exactly the rows the lookup found, every one of them if duplicates exist. Matching
            // is exact, case-sensitive string equality.
            String[] whereArgs = {data.getFilePath()};
            cursor = getReadableDb().query(
                    DB_TABLE_MEDIAFILE,
                    null,/*The array of columns to return (pass null to get all)*/
                    whereClause,/*expr - The selection expression*/
                    whereArgs,/*params - The selection arguments*/
                    null,/*groupCols - The columns used for subgrouping*/
                    null,
                    null);
            // For an existing row, a tag of 2 resets the stored tag to 0. Any other tag leaves the
            // stored tag alone, because NEWTAG is not in values.
            if (cursor.moveToNext()) {
                if (data.getNewTag() == 2)
                    values.put(DB_RECORD_NEWTAG, 0);
                getWritableDb().update(DB_TABLE_MEDIAFILE, values, whereClause, whereArgs);
            } else {
                // For a new row, -1 stores 0 and 0 stores 1; any other value leaves NEWTAG out, so
                // the column default 0 applies. For example, a caller passing 0 for an unseen path
                // creates the row with tag 1.
                if (data.getNewTag() == -1)
                    values.put(DB_RECORD_NEWTAG, 0);
                else if (data.getNewTag() == 0)
                    values.put(DB_RECORD_NEWTAG, 1);
                // The table has no unique or primary key, so replace never meets a conflict and
                // acts as a plain insert.
                getWritableDb().replace(DB_TABLE_MEDIAFILE, null, values);
            }
        } catch (SQLiteException ex) {
            VideoUtils.logError("[addMediaFile] SQLiteException e = " + ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Also reached after a caught SQLiteException, so the transaction is committed and
        // whatever ran before the error is kept.
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();
        return true;
    }

    /**
     * Maps every media row into a MediaFileData, in the order SQLite returns them. It returns
     * null, not an empty list, when the table is empty or the query fails before the first row. An
     * error partway through returns the rows mapped so far.
     */
    public ArrayList<MediaFileData> getMediaFiles() {
        Cursor cursor = null;
        ArrayList<MediaFileData> mediaFiles = null;
        try {
            cursor = getReadableDb().query(
                    DB_TABLE_MEDIAFILE,
                    null,/*The array of columns to return (pass null to get all)*/
                    null,/*expr - The selection expression*/
                    null,/*params - The selection arguments*/
                    null,/*groupCols - The columns used for subgrouping*/
                    null,
                    null);
            if (cursor.moveToFirst()) {
                mediaFiles = new ArrayList<MediaFileData>();
                do {
                    MediaFileData data = new MediaFileData();
                    // Columns present since the first schema are read without checking
                    // getColumnIndex.
                    data.setName(cursor.getString(cursor.getColumnIndex(DB_RECORD_DISPLAYNAME)));
                    data.setFilePath(cursor.getString(cursor.getColumnIndex(DB_RECORD_FILEPATH)));
                    data.setFolderPath(cursor.getString(cursor.getColumnIndex(DB_RECORD_FOLDERPATH)));
                    data.setSubtitlePath(cursor.getString(cursor.getColumnIndex(DB_RECORD_SUBTITLEPATH)));
                    data.setRotate(cursor.getString(cursor.getColumnIndex(DB_RECORD_ROTATE)));
                    data.setVideoCodec(cursor.getString(cursor.getColumnIndex(DB_RECORD_VIDEOCODEC)));

                    // Columns that upgradeTables may have added are looked up first and read only
                    // when present, and only a non-empty value is passed on to the setter.
                    int videoCodecLongIndex = cursor.getColumnIndex(DB_RECORD_VIDEOCODEC_LONG);
                    if (videoCodecLongIndex >= 0) {
                        String codec = cursor.getString(videoCodecLongIndex);
                        if (codec != null && codec.length() > 0)
                            data.setVideoCodecLong(codec);
                    }

                    String audioCodecs = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOCODEC));
                    if (audioCodecs != null && audioCodecs.length() > 0)
                        data.setAudioCodecs(VideoUtils.deserializeStrings(audioCodecs));

                    int audioCodecLongIndex = cursor.getColumnIndex(DB_RECORD_AUDIOCODEC_LONG);
                    if (audioCodecLongIndex >= 0) {
                        String audioCodecsLong = cursor.getString(audioCodecLongIndex);
                        if (audioCodecsLong != null && audioCodecsLong.length() > 0)
                            data.setAudioCodecsLong(VideoUtils.deserializeStrings(audioCodecsLong));
                    }

                    int audioLangIndex = cursor.getColumnIndex(DB_RECORD_AUDIOLANG);
                    if (audioLangIndex >= 0) {
                        String audioLangs = cursor.getString(audioLangIndex);
                        if (audioLangs != null && audioLangs.length() > 0)
                            data.setAudioLangs(VideoUtils.deserializeStrings(audioLangs));
                    }

                    String subtitleLangs = cursor.getString(cursor.getColumnIndex(DB_RECORD_SUBTITLELANG));
                    if (subtitleLangs != null && subtitleLangs.length() > 0)
                        data.setSubtitleLangs(VideoUtils.deserializeStrings(subtitleLangs));

                    int subtitleNameIndex = cursor.getColumnIndex(DB_RECORD_SUBTITLENAME);
                    if (subtitleNameIndex >= 0) {
                        String subtitleNames = cursor.getString(subtitleNameIndex);
                        if (subtitleNames != null && subtitleNames.length() > 0)
                            data.setSubtitleNames(VideoUtils.deserializeStrings(subtitleNames));
                    }

                    // Size and duration default to 0 in the schema, so a row saved without them
                    // reads back 0.
                    data.setFileSize(cursor.getLong(cursor.getColumnIndex(DB_RECORD_FILESIZE)));
                    data.setDuration(cursor.getLong(cursor.getColumnIndex(DB_RECORD_DURATION)));

                    int audioIndexIndex = cursor.getColumnIndex(DB_RECORD_AUDIOINDEX);
                    if (audioIndexIndex >= 0) {
                        String audioIndexes = cursor.getString(audioIndexIndex);
                        if (audioIndexes != null && audioIndexes.length() > 0)
                            data.setAudioIndexes(VideoUtils.deserializeInts(audioIndexes));
                    }

                    String audioSampleRates = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOSAMPLERATE));
                    if (audioSampleRates != null && audioSampleRates.length() > 0)
                        data.setAudioSampleRates(VideoUtils.deserializeInts(audioSampleRates));

                    int audioChannelsIndex = cursor.getColumnIndex(DB_RECORD_AUDIOCHANNELS);
                    if (audioChannelsIndex >= 0) {
                        String audioChannels = cursor.getString(audioChannelsIndex);
                        if (audioChannels != null && audioChannels.length() > 0)
                            data.setAudioChannels(VideoUtils.deserializeInts(audioChannels));
                    }

                    String audioBitrates = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOBITRATE));
                    if (audioBitrates != null && audioBitrates.length() > 0)
                        data.setAudioBitrates(VideoUtils.deserializeInts(audioBitrates));

                    int subtitleIndexIndex = cursor.getColumnIndex(DB_RECORD_SUBTITLEINDEX);
                    if (subtitleIndexIndex >= 0) {
                        String subtitleIndexes = cursor.getString(subtitleIndexIndex);
                        if (subtitleIndexes != null && subtitleIndexes.length() > 0)
                            data.setSubtitleIndexes(VideoUtils.deserializeInts(subtitleIndexes));
                    }

                    // With addMediaFile as the writer, this holds 0 or 1, set as described there
                    // or taken from the column default.
                    data.setNewTag(cursor.getInt(cursor.getColumnIndex(DB_RECORD_NEWTAG)));
                    data.setPlayedPosition(cursor.getInt(cursor.getColumnIndex(DB_RECORD_PLAYEDPOSITION)));
                    data.setBitrate(cursor.getInt(cursor.getColumnIndex(DB_RECORD_VIDEOBITRATE)));
                    data.setFrameWidth(cursor.getInt(cursor.getColumnIndex(DB_RECORD_FRAMEWIDTH)));
                    data.setFrameHeight(cursor.getInt(cursor.getColumnIndex(DB_RECORD_FRAMEHEIGHT)));
                    // Read as a float, so a fractional value that SQLite kept as REAL comes back
                    // intact.
                    data.setFrameRate(cursor.getFloat(cursor.getColumnIndex(DB_RECORD_FRAMERATE)));

                    int playbackSpeedIndex = cursor.getColumnIndex(DB_RECORD_PLAYBACKSPEED);
                    if (playbackSpeedIndex >= 0)
                        data.setPlaybackSpeed(cursor.getFloat(playbackSpeedIndex));

                    int mirrorIndex = cursor.getColumnIndex(DB_RECORD_MIRROR);
                    if (mirrorIndex >= 0)
                        data.setMirrorMode(cursor.getInt(mirrorIndex));

                    mediaFiles.add(data);
                } while (cursor.moveToNext());
            }
            return mediaFiles;
        } catch (SQLiteException ex) {
            // The error is logged and the partial list, or null, is returned instead of
            // rethrowing.
            VideoUtils.logError("[getMediaFiles] e = " + ex);
            return mediaFiles;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Same mapping as getMediaFiles, filtered by a raw SQL expression passed with no bind
     * arguments, so any literal in it must already be quoted inside whereClause; null selects
     * every row. Here every column is read without a presence check.
     */
    public ArrayList<MediaFileData> getMediaFilesBySelection(String whereClause) {
        Cursor cursor = null;
        ArrayList<MediaFileData> mediaFiles = null;
        try {
            cursor = getReadableDb().query(
                    DB_TABLE_MEDIAFILE,
                    null,/*The array of columns to return (pass null to get all)*/
                    whereClause,/*expr - The selection expression*/
                    null,/*params - The selection arguments*/
                    null,/*groupCols - The columns used for subgrouping*/
                    null,
                    null);
            if (cursor.moveToFirst()) {
                mediaFiles = new ArrayList<MediaFileData>();
                do {
                    MediaFileData data = new MediaFileData();
                    data.setName(cursor.getString(cursor.getColumnIndex(DB_RECORD_DISPLAYNAME)));
                    data.setFilePath(cursor.getString(cursor.getColumnIndex(DB_RECORD_FILEPATH)));
                    data.setFolderPath(cursor.getString(cursor.getColumnIndex(DB_RECORD_FOLDERPATH)));
                    data.setSubtitlePath(cursor.getString(cursor.getColumnIndex(DB_RECORD_SUBTITLEPATH)));
                    data.setRotate(cursor.getString(cursor.getColumnIndex(DB_RECORD_ROTATE)));
                    data.setVideoCodec(cursor.getString(cursor.getColumnIndex(DB_RECORD_VIDEOCODEC)));
                    // Passed to the setter as read, without the non-empty check that getMediaFiles
                    // applies to this column.
                    data.setVideoCodecLong(cursor.getString(cursor.getColumnIndex(DB_RECORD_VIDEOCODEC_LONG)));

                    String audioCodecs = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOCODEC));
                    if (audioCodecs != null && audioCodecs.length() > 0)
                        data.setAudioCodecs(VideoUtils.deserializeStrings(audioCodecs));

                    String audioCodecsLong = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOCODEC_LONG));
                    if (audioCodecsLong != null && audioCodecsLong.length() > 0)
                        data.setAudioCodecsLong(VideoUtils.deserializeStrings(audioCodecsLong));

                    String audioLangs = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOLANG));
                    if (audioLangs != null && audioLangs.length() > 0)
                        data.setAudioLangs(VideoUtils.deserializeStrings(audioLangs));

                    String subtitleLangs = cursor.getString(cursor.getColumnIndex(DB_RECORD_SUBTITLELANG));
                    if (subtitleLangs != null && subtitleLangs.length() > 0)
                        data.setSubtitleLangs(VideoUtils.deserializeStrings(subtitleLangs));

                    String subtitleNames = cursor.getString(cursor.getColumnIndex(DB_RECORD_SUBTITLENAME));
                    if (subtitleNames != null && subtitleNames.length() > 0)
                        data.setSubtitleNames(VideoUtils.deserializeStrings(subtitleNames));

                    data.setFileSize(cursor.getLong(cursor.getColumnIndex(DB_RECORD_FILESIZE)));
                    data.setDuration(cursor.getLong(cursor.getColumnIndex(DB_RECORD_DURATION)));

                    String audioIndexes = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOINDEX));
                    if (audioIndexes != null && audioIndexes.length() > 0)
                        data.setAudioIndexes(VideoUtils.deserializeInts(audioIndexes));

                    String audioSampleRates = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOSAMPLERATE));
                    if (audioSampleRates != null && audioSampleRates.length() > 0)
                        data.setAudioSampleRates(VideoUtils.deserializeInts(audioSampleRates));

                    String audioChannels = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOCHANNELS));
                    if (audioChannels != null && audioChannels.length() > 0)
                        data.setAudioChannels(VideoUtils.deserializeInts(audioChannels));

                    String audioBitrates = cursor.getString(cursor.getColumnIndex(DB_RECORD_AUDIOBITRATE));
                    if (audioBitrates != null && audioBitrates.length() > 0)
                        data.setAudioBitrates(VideoUtils.deserializeInts(audioBitrates));

                    String subtitleIndexes = cursor.getString(cursor.getColumnIndex(DB_RECORD_SUBTITLEINDEX));
                    if (subtitleIndexes != null && subtitleIndexes.length() > 0)
                        data.setSubtitleIndexes(VideoUtils.deserializeInts(subtitleIndexes));

                    data.setNewTag(cursor.getInt(cursor.getColumnIndex(DB_RECORD_NEWTAG)));
                    data.setPlayedPosition(cursor.getInt(cursor.getColumnIndex(DB_RECORD_PLAYEDPOSITION)));
                    data.setBitrate(cursor.getInt(cursor.getColumnIndex(DB_RECORD_VIDEOBITRATE)));
                    data.setFrameWidth(cursor.getInt(cursor.getColumnIndex(DB_RECORD_FRAMEWIDTH)));
                    data.setFrameHeight(cursor.getInt(cursor.getColumnIndex(DB_RECORD_FRAMEHEIGHT)));
                    data.setFrameRate(cursor.getFloat(cursor.getColumnIndex(DB_RECORD_FRAMERATE)));

                    int playbackSpeedIndex = cursor.getColumnIndex(DB_RECORD_PLAYBACKSPEED);
                    if (playbackSpeedIndex >= 0)
                        data.setPlaybackSpeed(cursor.getFloat(playbackSpeedIndex));

                    int mirrorIndex = cursor.getColumnIndex(DB_RECORD_MIRROR);
                    if (mirrorIndex >= 0)
                        data.setMirrorMode(cursor.getInt(mirrorIndex));

                    mediaFiles.add(data);
                } while (cursor.moveToNext());
            }
            return mediaFiles;
        } catch (SQLiteException ex) {
            // As in getMediaFiles, an error returns what was mapped so far, or null.
            VideoUtils.logError("[getMediaFilesbySelection] e = " + ex);
            return mediaFiles;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns true if a row exists with this file's absolute path. An error is logged and reported
     * as false.
     */
    public boolean isExistMediaFile(File file) {
        // The lookup runs inside a transaction on the writable database, which is ended on every
        // path that reaches the bottom.
        getWritableDb().beginTransaction();
        Cursor cursor = null;
        boolean ret = false;
        try {
            String whereClause = DB_RECORD_FILEPATH + " = ?";
            // The path is made absolute first, so a relative File is resolved against the process
            // working directory and must equal the stored string exactly, case included.
            cursor = getReadableDb().query(
                    DB_TABLE_MEDIAFILE,
                    null,/*The array of columns to return (pass null to get all)*/
                    whereClause,/*expr - The selection expression*/
                    new String[]{file.getAbsolutePath()},/*params - The selection arguments*/
                    null,/*groupCols - The columns used for subgrouping*/
                    null,
                    null);
            // From the start position, moveToNext lands on the first row, so this is true when at
            // least one row matches.
            ret = cursor.moveToNext();
        } catch (SQLiteException ex) {
            VideoUtils.logError("[isExistMediaFile] SQLiteException e = " + ex);
            ret = false;
        } finally {
            if (cursor != null) cursor.close();
        }

        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();
        return ret;
    }

    /**
     * Removes every row stored under this path. It returns true even when no row matched, and false
     * only on a SQLiteException. filePath must be non-null.
     */
    public boolean deleteMediaFile(String filePath) {
        String whereClause = DB_RECORD_FILEPATH + " = ?";
        try {
            // The returned count of deleted rows is ignored, which is why zero matches still
            // reports success.
            getWritableDb().delete(DB_TABLE_MEDIAFILE, whereClause, new String[]{filePath});
            return true;
        } catch (SQLiteException ex) {
        }
        return false;
    }

    /**
     * Each call inserts a new row, since the table has no key; saving the same codec twice leaves
     * two rows, which isCodecSupported treats like one. Null or empty fields are left out and stay
     * NULL. It returns true even after a logged error.
     */
    public boolean addCodecInfo(SupportedCodecData data) {
        getWritableDb().beginTransaction();
        ContentValues values = new ContentValues();
        if (data.getCodecName() != null && data.getCodecName().length() > 0)
            values.put(DB_RECORD_CODECNAME, data.getCodecName());
        if (data.getMimeType() != null && data.getMimeType().length() > 0)
            values.put(DB_RECORD_SUPPORTEDTYPES, data.getMimeType());
        try {
            // replace acts as an insert here, because no unique constraint can conflict.
            getWritableDb().replace(DB_TABLE_CODECINFO, null, values);
        } catch (SQLiteException ex) {
            VideoUtils.logError("[addCodecInfo] SQLiteException e = " + ex);
        }
        getWritableDb().setTransactionSuccessful();
        getWritableDb().endTransaction();
        return true;
    }

    /**
     * True when the codec table holds at least one row. Any SQLiteException is swallowed and
     * reported as false.
     */
    public boolean hasCodecInfo() {
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query(
                    DB_TABLE_CODECINFO,
                    null,/*The array of columns to return (pass null to get all)*/
                    null,/*expr - The selection expression*/
                    null,/*params - The selection arguments*/
                    null,/*groupCols - The columns used for subgrouping*/
                    null,
                    null);
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (SQLiteException ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The first pattern joins mime and codec with no separator. For example, mime "video/" and
     * codec "h264" give "%video/h264%". The fallback instead requires the codec name to contain
     * ".h264" and the supported types to contain "video/". SQLite LIKE ignores case only
     * for ASCII letters. Any error yields false.
     */
    public boolean isCodecSupported(String codec, String mime) {
        Cursor cursor = null;
        boolean supported = false;
        try {
            // First match the supported types against mime + codec,
            // then fall back to a codec name containing the codec
            cursor = getReadableDb().query(
                    DB_TABLE_CODECINFO,
                    null,/*The array of columns to return (pass null to get all)*/
                    DB_RECORD_SUPPORTEDTYPES + " LIKE ?",/*expr - The selection expression*/
                    new String[]{"%" + mime + codec + "%"},/*params - The selection arguments*/
                    null,/*groupCols - The columns used for subgrouping*/
                    null,
                    null);
            // Any matching row is enough; moveToFirst fails only on an empty result.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    supported = true;
                }
            }

            // Closed and set to null here so the second query can reuse the variable and the
            // finally block does not close it again.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            if (!supported) {
                // Both arguments go into the LIKE patterns as they are, so a % or _ inside codec
                // or mime acts as a wildcard, and a null argument is joined in as the text "null".
                StringBuilder sb = new StringBuilder();
                sb.append("%").append(mime).append("%");

                // Both patterns must match within the same row. For codec "hevc" and mime
                // "audio/", a row needs ".hevc" somewhere in its name and "audio/" somewhere in
                // its types.
                cursor = getReadableDb().query(
                        DB_TABLE_CODECINFO,
                        null,/*The array of columns to return (pass null to get all)*/
                        DB_RECORD_CODECNAME + " LIKE ?" + " AND " + DB_RECORD_SUPPORTEDTYPES + " LIKE ?",/*expr - The selection expression*/
                        new String[]{"%." + codec + "%", sb.toString()},/*params - The selection arguments*/
                        null,/*groupCols - The columns used for subgrouping*/
                        null,
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        supported = true;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (SQLiteException ex) {
            // An SQLiteException from either query reports the codec as unsupported.
            supported = false;
        } finally {
            // Non-null here only if an exception came between a query and its close above.
            if (cursor != null) cursor.close();
        }

        return supported;
    }

}
