/*
 * Exercises MediaDatabase through its singleton against Robolectric's SQLite. It covers adding,
 * listing, selecting, checking and deleting media rows, the round trip of every MediaFileData
 * member through its column, and the rules for adding a path that is already stored. It also
 * covers opening an older table and finding codecs in the codec table. The helpers file and codec
 * build minimal records, everyMember fills all members with distinct values, and assertEveryMember
 * compares a record before and after storage. The last test fills the codec table through the
 * application's onCreate from a shadowed platform codec list.
 */
package com.module.videoplayer.database;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.module.videoplayer.TestSupport;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.SupportedCodecData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 18: the media and codec tables, the column mapping, the upgrade and the codec lookup. */
@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {
    /**
     * Name of the database file; the upgrade test relies on it being the file MediaDatabase opens,
     * since it writes an older schema there before the singleton is used.
     */
    private static final String DB_NAME = "s_video_player.db";

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the first test expects getMediaFiles to return null, so each test
        // relies on this reset leaving the media table empty.
        TestSupport.resetDatabase();
    }

    /**
     * Sets only name, folder and path, and the path is folder + "/" + name, e.g.
     * ("/sdcard/Movies", "a.mp4") gives "/sdcard/Movies/a.mp4", the string isExistMediaFile and
     * deleteMediaFile are later matched against.
     */
    private static MediaFileData file(String folder, String name) {
        MediaFileData data = new MediaFileData();
        data.setName(name);
        data.setFolderPath(folder);
        data.setFilePath(folder + "/" + name);
        return data;
    }

    /**
     * The types argument is one string that may hold several mime types separated by commas, as
     * the lookup test passes.
     */
    private static SupportedCodecData codec(String name, String types) {
        SupportedCodecData data = new SupportedCodecData();
        data.setCodecName(name);
        data.setMimeType(types);
        return data;
    }

    @Test
    public void storesListsSelectsDeletesFilesAndLooksUpCodecs() {
        MediaDatabase db = MediaDatabase.getInstance();
        // An empty table reads back as null rather than an empty list, so callers must check for
        // null before calling size().
        assertNull(db.getMediaFiles());
        db.addMediaFile(file("/sdcard/Movies", "a.mp4"));
        db.addMediaFile(file("/sdcard/DCIM", "b.mp4"));
        assertEquals(2, db.getMediaFiles().size());

        // The selection is raw SQL placed into the query, so literals are single-quoted and column
        // names are the table's own.
        ArrayList<MediaFileData> inMovies = db.getMediaFilesBySelection("DB_RECORD_FOLDERPATH = '/sdcard/Movies'");
        assertEquals(1, inMovies.size());
        assertEquals("a.mp4", inMovies.get(0).getName());
        // Existence is checked by the File's full path, which must equal the path the file helper
        // built.
        assertTrue(db.isExistMediaFile(new File("/sdcard/DCIM/b.mp4")));

        // Returns true here because a row with that exact path was removed.
        assertTrue(db.deleteMediaFile("/sdcard/DCIM/b.mp4"));
        assertFalse(db.isExistMediaFile(new File("/sdcard/DCIM/b.mp4")));
        assertEquals("/sdcard/Movies/a.mp4", db.getMediaFiles().get(0).getFilePath());
        assertEquals(1, db.getMediaFiles().size());

        db.addCodecInfo(codec("OMX.google.h264.decoder", "video/avc"));
        assertTrue(db.hasCodecInfo());
        // "h264" is found through the name: "OMX.google.h264.decoder" holds ".h264" and the types
        // begin with "video/"; "vp9" appears in neither, so the next check is false.
        assertTrue(db.isCodecSupported("h264", "video/"));
        assertFalse(db.isCodecSupported("vp9", "video/"));
    }

    /** Every member gets a value no other member has, so a column written from one member and read into another shows. */
    private static MediaFileData everyMember(String folder, String name) {
        MediaFileData data = file(folder, name);
        data.setSubtitlePath(folder + "/a.srt");
        data.setRotate("90");
        data.setVideoCodec("h264");
        data.setVideoCodecLong("H.264 / AVC / MPEG-4 AVC");
        data.setAudioCodecs(new String[]{"aac", "ac3"});
        data.setAudioCodecsLong(new String[]{"AAC (Advanced Audio Coding)", "ATSC A/52A (AC-3)"});
        data.setAudioLangs(new String[]{"eng", "kor"});
        data.setSubtitleLangs(new String[]{"jpn", "fre"});
        data.setSubtitleNames(new String[]{"Signs", "Full"});
        data.setFileSize(123456789L);
        data.setDuration(5400000L);
        data.setAudioIndexes(new int[]{1, 2});
        data.setAudioSampleRates(new int[]{48000, 44100});
        data.setAudioChannels(new int[]{6, 2});
        data.setAudioBitrates(new int[]{192000, 384000});
        data.setSubtitleIndexes(new int[]{3, 4});
        // The tag written is 0, yet the round-trip test expects 1 back for a path not stored
        // before, so the new tag is the one member assertEveryMember leaves out.
        data.setNewTag(0);
        data.setPlayedPosition(61000);
        data.setBitrate(4500000);
        data.setFrameWidth(1920);
        data.setFrameHeight(1080);
        // Float members are compared with a tolerance of 0.0001, since they go through a column
        // and back.
        data.setFrameRate(23.976f);
        data.setPlaybackSpeed(1.5f);
        data.setMirrorMode(1);
        return data;
    }

    /**
     * Arrays are compared with assertArrayEquals, so the order and length of each array must
     * survive being stored in a single column.
     */
    private static void assertEveryMember(MediaFileData in, MediaFileData out) {
        assertEquals(in.getName(), out.getName());
        assertEquals(in.getFilePath(), out.getFilePath());
        assertEquals(in.getFolderPath(), out.getFolderPath());
        assertEquals(in.getSubtitlePath(), out.getSubtitlePath());
        assertEquals(in.getRotate(), out.getRotate());
        assertEquals(in.getVideoCodec(), out.getVideoCodec());
        assertEquals(in.getVideoCodecLong(), out.getVideoCodecLong());
        assertArrayEquals(in.getAudioCodecs(), out.getAudioCodecs());
        assertArrayEquals(in.getAudioCodecsLong(), out.getAudioCodecsLong());
        assertArrayEquals(in.getAudioLangs(), out.getAudioLangs());
        assertArrayEquals(in.getSubtitleLangs(), out.getSubtitleLangs());
        assertArrayEquals(in.getSubtitleNames(), out.getSubtitleNames());
        assertEquals(in.getFileSize(), out.getFileSize());
        assertEquals(in.getDuration(), out.getDuration());
        assertArrayEquals(in.getAudioIndexes(), out.getAudioIndexes());
        assertArrayEquals(in.getAudioSampleRates(), out.getAudioSampleRates());
        assertArrayEquals(in.getAudioChannels(), out.getAudioChannels());
        assertArrayEquals(in.getAudioBitrates(), out.getAudioBitrates());
        assertArrayEquals(in.getSubtitleIndexes(), out.getSubtitleIndexes());
        assertEquals(in.getPlayedPosition(), out.getPlayedPosition());
        assertEquals(in.getBitrate(), out.getBitrate());
        assertEquals(in.getFrameWidth(), out.getFrameWidth());
        assertEquals(in.getFrameHeight(), out.getFrameHeight());
        assertEquals(in.getFrameRate(), out.getFrameRate(), 0.0001f);
        assertEquals(in.getPlaybackSpeed(), out.getPlaybackSpeed(), 0.0001f);
        assertEquals(in.getMirrorMode(), out.getMirrorMode());
    }

    @Test
    public void everyColumnIsReadBackIntoTheMemberItWasWrittenFrom() {
        MediaDatabase db = MediaDatabase.getInstance();
        MediaFileData in = everyMember("/sdcard/Movies", "full.mkv");
        db.addMediaFile(in);

        // Both read paths are checked, the full list here and a selection below, so a column
        // mapped to the wrong member in either one is caught.
        MediaFileData all = db.getMediaFiles().get(0);
        assertEveryMember(in, all);
        assertEquals("a new file is tagged new", 1, all.getNewTag());
        MediaFileData selected = db.getMediaFilesBySelection("DB_RECORD_FILEPATH = '/sdcard/Movies/full.mkv'").get(0);
        assertEveryMember(in, selected);
        assertEquals(1, selected.getNewTag());
    }

    @Test
    public void addingAnExistingPathUpdatesOnlyTheGivenMembersOfThatRow() {
        MediaDatabase db = MediaDatabase.getInstance();
        MediaFileData in = everyMember("/sdcard/Movies", "full.mkv");
        db.addMediaFile(in);

        // As MediaInfoTask does: state 0 on an existing row keeps the new tag
        MediaFileData update = file("/sdcard/Movies", "full.mkv");
        // An empty name is not written: the stored "full.mkv" survives, as the assertion below
        // shows.
        update.setName("");
        // Members that are set overwrite their columns: codec "h264" becomes "hevc" and speed 1.5
        // becomes 2.0.
        update.setVideoCodec("hevc");
        update.setPlaybackSpeed(2.0f);
        db.addMediaFile(update);
        ArrayList<MediaFileData> rows = db.getMediaFiles();
        assertEquals(1, rows.size());
        MediaFileData out = rows.get(0);
        assertEquals("full.mkv", out.getName());
        assertEquals("hevc", out.getVideoCodec());
        assertEquals(2.0f, out.getPlaybackSpeed(), 0.0001f);
        // Played position is written even when 0, so 61000 becomes 0, while frame width, file
        // size, mirror mode and the long audio codec names, never set on the update, keep their
        // stored values.
        assertEquals("played position 0 is written", 0, out.getPlayedPosition());
        assertEquals(1920, out.getFrameWidth());
        assertEquals(123456789L, out.getFileSize());
        assertEquals(1, out.getMirrorMode());
        assertArrayEquals(in.getAudioCodecsLong(), out.getAudioCodecsLong());
        assertEquals(1, out.getNewTag());

        // As PlayerActivity does: state 2 marks the file played
        update.setNewTag(2);
        update.setPlayedPosition(30000);
        db.addMediaFile(update);
        out = db.getMediaFiles().get(0);
        // Tag 2 stores 0, so the row is no longer new, and the played position 30000 replaces the
        // 0 written before.
        assertEquals(0, out.getNewTag());
        assertEquals(30000, out.getPlayedPosition());

        // As the scanner does: -1 stores a new row that is not tagged new
        MediaFileData scanned = file("/sdcard/DCIM", "c.mp4");
        scanned.setNewTag(-1);
        db.addMediaFile(scanned);
        // A plain add of a path not yet stored reads back as 1; with -1 the row reads back as 0.
        assertEquals(0, db.getMediaFilesBySelection("DB_RECORD_FOLDERPATH = '/sdcard/DCIM'").get(0).getNewTag());
    }

    @Test
    public void anOlderTableGetsTheMissingColumnsWhenOpened() {
        Application app = RuntimeEnvironment.getApplication();
        // Removes any existing file so the schema created below is the only one present when
        // MediaDatabase opens it.
        app.deleteDatabase(DB_NAME);
        File path = app.getDatabasePath(DB_NAME);
        // The databases directory may not exist yet in a fresh test application, and the file
        // cannot be created without it.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The current table without the nine columns upgradeTables adds, and no codec table
        old.execSQL("CREATE TABLE DB_TABLE_MEDIAFILE (DB_RECORD_DISPLAYNAME TEXT, DB_RECORD_FILEPATH TEXT,"
                + " DB_RECORD_FOLDERPATH TEXT, DB_RECORD_SUBTITLEPATH TEXT, DB_RECORD_ROTATE TEXT,"
                + " DB_RECORD_VIDEOCODEC TEXT, DB_RECORD_AUDIOCODEC TEXT, DB_RECORD_SUBTITLELANG TEXT,"
                + " DB_RECORD_FILESIZE INTEGER default 0, DB_RECORD_DURATION INTEGER default 0,"
                + " DB_RECORD_AUDIOSAMPLERATE TEXT, DB_RECORD_AUDIOBITRATE TEXT, DB_RECORD_NEWTAG INTEGER default 0,"
                + " DB_RECORD_PLAYEDPOSITION INTEGER default 0, DB_RECORD_VIDEOBITRATE INTEGER default 0,"
                + " DB_RECORD_FRAMEWIDTH INTEGER default 0, DB_RECORD_FRAMEHEIGHT INTEGER default 0,"
                + " DB_RECORD_FRAMERATE INTEGER default 0)");
        // One row with values in some old columns, so the test can check that they survive the
        // upgrade.
        old.execSQL("INSERT INTO DB_TABLE_MEDIAFILE (DB_RECORD_DISPLAYNAME, DB_RECORD_FILEPATH, DB_RECORD_FOLDERPATH,"
                + " DB_RECORD_VIDEOCODEC, DB_RECORD_PLAYEDPOSITION, DB_RECORD_FRAMEWIDTH)"
                + " VALUES ('old.avi', '/sdcard/Old/old.avi', '/sdcard/Old', 'mpeg4', 7000, 640)");
        // A version number below the 10105 expected after opening, so opening the file upgrades
        // the existing table instead of creating new ones.
        old.setVersion(10004);
        old.close();

        MediaDatabase db = MediaDatabase.getInstance();
        // Getting the instance opens the prepared file, and the version is raised to the current
        // one.
        assertEquals(10105, db.getReadableDb().getVersion());
        // getMediaFilesBySelection reads every column unguarded, so it needs all of them
        MediaFileData kept = db.getMediaFilesBySelection("DB_RECORD_FOLDERPATH = '/sdcard/Old'").get(0);
        assertEquals("old.avi", kept.getName());
        assertEquals("mpeg4", kept.getVideoCodec());
        assertEquals(7000, kept.getPlayedPosition());
        assertEquals(640, kept.getFrameWidth());
        assertEquals("added speed column defaults to 1", 1.0f, kept.getPlaybackSpeed(), 0.0001f);
        assertEquals("added mirror column defaults to 0", 0, kept.getMirrorMode());

        // The added columns must also accept writes: the full record round-trips, and the old row
        // is still there beside it, giving 2 rows.
        MediaFileData in = everyMember("/sdcard/Movies", "full.mkv");
        db.addMediaFile(in);
        assertEveryMember(in, db.getMediaFilesBySelection("DB_RECORD_FOLDERPATH = '/sdcard/Movies'").get(0));
        assertEquals(2, db.getMediaFiles().size());

        // The old file had no codec table, so after opening one exists but holds no rows.
        assertFalse(db.hasCodecInfo());
        db.addCodecInfo(codec("OMX.google.mpeg4.decoder", "video/mp4v-es"));
        assertTrue(db.isCodecSupported("mpeg4", "video/"));
    }

    @Test
    public void codecIsFoundByItsTypesOrByItsNameAndTheKind() {
        MediaDatabase db = MediaDatabase.getInstance();
        // One codec lists two types in a single comma-separated string.
        db.addCodecInfo(codec("c2.vendor.video.decoder", "video/hevc,video/x-vnd.on2.vp9"));
        db.addCodecInfo(codec("OMX.google.aac.decoder", "audio/mp4a-latm"));

        // First pattern: the types hold mime + codec
        assertTrue(db.isCodecSupported("hevc", "video/"));
        // Matching ignores case: "HEVC" finds "video/hevc".
        assertTrue(db.isCodecSupported("HEVC", "video/"));
        // The kind is part of the match: the types hold no "audio/hevc".
        assertFalse(db.isCodecSupported("hevc", "audio/"));
        // Second pattern: the name holds "." + codec and the types the kind
        assertTrue(db.isCodecSupported("aac", "audio/"));
        // Same name, but its types hold no "video/", so the kind rules it out.
        assertFalse(db.isCodecSupported("aac", "video/"));
        assertFalse("the codec must follow a dot in the name", db.isCodecSupported("ac", "audio/"));
        // "vp9" appears only as "video/x-vnd.on2.vp9", which holds neither "video/vp9" nor, in the
        // name "c2.vendor.video.decoder", ".vp9", so both patterns fail.
        assertFalse(db.isCodecSupported("vp9", "video/"));
    }

    @Test
    public void pathsKeepTheirApostrophesAndExistsAndDeleteMatchThem() {
        MediaDatabase db = MediaDatabase.getInstance();
        // A path with an apostrophe next to one that differs only by it, so matching by path must
        // keep them apart.
        db.addMediaFile(file("/sdcard/Movies", "it's.mp4"));
        db.addMediaFile(file("/sdcard/Movies", "its.mp4"));
        // In a raw selection the caller doubles the quote, as in 'it''s', following SQL string
        // literals; the stored path keeps one quote.
        assertEquals("/sdcard/Movies/it's.mp4", db.getMediaFilesBySelection("DB_RECORD_FILEPATH = '/sdcard/Movies/it''s.mp4'").get(0).getFilePath());
        // isExistMediaFile takes the raw path with its single quote and still finds the row.
        assertTrue(db.isExistMediaFile(new File("/sdcard/Movies/it's.mp4")));
        assertFalse(db.isExistMediaFile(new File("/sdcard/Movies/gone.mp4")));
        // SearchResultActivity selects all rows with an empty selection
        assertEquals(2, db.getMediaFilesBySelection("").size());

        // Deleting "it's.mp4" must leave "its.mp4" in place, as the checks below confirm.
        assertTrue(db.deleteMediaFile("/sdcard/Movies/it's.mp4"));
        assertFalse(db.isExistMediaFile(new File("/sdcard/Movies/it's.mp4")));
        assertTrue(db.isExistMediaFile(new File("/sdcard/Movies/its.mp4")));
        // A selection that matches no row gives null, the same as an empty table does for
        // getMediaFiles.
        assertNull(db.getMediaFilesBySelection("DB_RECORD_FILEPATH = '/sdcard/Movies/it''s.mp4'"));
    }

    /**
     * Builds a shadowed MediaCodecInfo with one capability set per format; the encoder flag is set
     * on each capability and on the info, and profile levels and color formats are empty arrays.
     */
    private static MediaCodecInfo device(String name, boolean encoder, MediaFormat... formats) {
        MediaCodecInfo.CodecCapabilities[] caps = new MediaCodecInfo.CodecCapabilities[formats.length];
        for (int i = 0; i < formats.length; i++) {
            caps[i] = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(formats[i]).setIsEncoder(encoder)
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build();
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps).build();
    }

    @Test
    public void appStartFillsTheCodecTableOnceWithTheDecoders() {
        Application app = RuntimeEnvironment.getApplication();
        // The list the platform cached when the test's application started was empty
        ShadowMediaCodecList.reset();
        // One video decoder, one video encoder and one audio decoder with two types.
        ShadowMediaCodecList.addCodec(device("OMX.google.h264.decoder", false,
                MediaFormat.createVideoFormat("video/avc", 1920, 1080)));
        ShadowMediaCodecList.addCodec(device("c2.android.hevc.encoder", true,
                MediaFormat.createVideoFormat("video/hevc", 1920, 1080)));
        ShadowMediaCodecList.addCodec(device("c2.android.audio.decoder", false,
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 2),
                MediaFormat.createAudioFormat("audio/vorbis", 44100, 2)));
        // Starting the application reads the platform codec list set up above and fills the codec
        // table.
        app.onCreate();

        MediaDatabase db = MediaDatabase.getInstance();
        // Two rows for three codecs: each decoder is one row with its types held together, and the
        // encoder gets none.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDb(), "DB_TABLE_CODECINFO"));
        assertTrue(db.isCodecSupported("h264", "video/"));
        assertTrue("every type of a decoder is listed", db.isCodecSupported("vorbis", "audio/"));
        assertFalse("encoders are left out", db.isCodecSupported("hevc", "video/"));

        // A second start adds no rows, so the table is not filled again while it already holds
        // codecs.
        app.onCreate();
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDb(), "DB_TABLE_CODECINFO"));
    }
}
