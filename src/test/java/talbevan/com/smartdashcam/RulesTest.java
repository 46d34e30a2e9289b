/*
 * Tests rules that need no running activity: timer text, gigabyte conversion, how the clip loop
 * frees capacity, and the motion detector's thresholds. Before each test the app context is set
 * and a fresh VideosDatabase is made, so rows never carry over between tests. The loop test
 * inserts rows with real empty files, so it can check which files are deleted along with their
 * rows.
 */
package talbevan.com.smartdashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.database.VideosDatabase;
import talbevan.com.smartdashcam.motion.MotionDetection;
import talbevan.com.smartdashcam.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void settings() {
        Utils.appContext = RuntimeEnvironment.getApplication();
        Utils.mVideosDatabase = new VideosDatabase(Utils.appContext);
    }

    @Test
    public void timerAndCapacityUnits() {
        assertEquals("00:00", Utils.parseToTimer_Minute(0));
        assertEquals("01:05", Utils.parseToTimer_Minute(65));
        assertEquals("30:00", Utils.parseToTimer_Minute(1800));
        // A gigabyte here is 10^9 bytes, so 2 becomes 2,000,000,000.
        assertEquals(2_000_000_000L, Utils.GigaByte_to_Byte(2f));
    }

    /**
     * Creates the clip, subtitle, map and thumbnail files empty, so a test can check they are
     * deleted together with the row.
     */
    private Video saved(String id, long size, int lock) throws Exception {
        Video video = new Video();
        video.id = id;
        video.path = new File(Utils.appContext.getFilesDir(), id + ".mp4").getPath();
        video.srtFilepath = video.path + ".srt";
        video.thumb = video.path + ".jpg";
        video.size = size;
        video.lock = lock;
        for (String path : new String[]{video.path, video.srtFilepath, video.srtFilepath + "map", video.thumb})
            new File(path).createNewFile();
        Utils.mVideosDatabase.insert_video(video);
        return video;
    }

    @Test
    public void loopDeletesOldestUnlockedClipsOnly() throws Exception {
        // The capacity is 2,000,000,000 bytes, but the four rows add up to 2,400,000,000. Deleting
        // the oldest unlocked row (800 MB) leaves 1,600,000,000, which fits, so nothing else goes.
        Utils.setMaxCapacity(2f);
        Video oldest = saved("1000", 800_000_000L, 0);
        saved("2000", 900_000_000L, 1);
        Video older = saved("3000", 400_000_000L, 0);
        Video newest = saved("4000", 300_000_000L, 0);
        assertFalse(Utils.lock_reach_max_capacity());
        assertEquals(Arrays.asList("2000", "3000", "4000"), ids());
        assertFalse(new File(oldest.path).exists() || new File(oldest.srtFilepath + "map").exists() || new File(oldest.thumb).exists());

        // Adding a locked 1.2 GB brings the total to 2,800,000,000. Deleting 3000 leaves
        // 2,400,000,000 and deleting 4000 leaves 2,100,000,000. The locked rows alone, 900 MB +
        // 1.2 GB = 2,100,000,000, still exceed 2 GB, so the check reports true.
        saved("5000", 1_200_000_000L, 1);
        assertTrue("locked clips alone fill it", Utils.lock_reach_max_capacity());
        assertEquals(Arrays.asList("2000", "5000"), ids());
        assertFalse(new File(older.path).exists() || new File(newest.path).exists());

        Utils.set_use_free_storage(true);
        assertFalse("free-storage mode has no capacity", Utils.lock_reach_max_capacity());
    }

    private java.util.List<String> ids() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Video video : Utils.mVideosDatabase.get_all_videos())
            ids.add(video.id);
        return ids;
    }

    private static byte[] frame(int luma, int changed, int to) {
        // A 100 × 100 frame has 10,000 luma bytes plus 5,000 of chroma. The first `changed` bytes
        // lie in the luma plane and get the value `to`.
        byte[] frame = new byte[100 * 100 * 3 / 2];
        Arrays.fill(frame, (byte) luma);
        Arrays.fill(frame, 0, changed, (byte) to);
        return frame;
    }

    @Test
    public void motionNeedsMoreThanFivePercentChangedPixelsInLight() {
        // The detector keeps the frame it saw last, so each assertion compares against the
        // previous call and their order matters.
        MotionDetection detection = new MotionDetection();
        assertEquals(MotionDetection.NONE, detection.detect(frame(100, 0, 0), 100, 100));
        // 500 of 10,000 pixels is exactly 5%, which does not count. The 501 pixels at 160 on a 125
        // background, a change of 35, are just over and do count.
        assertEquals("5% changed", MotionDetection.NONE, detection.detect(frame(100, 500, 200), 100, 100));
        assertEquals("a change of 25 is noise", MotionDetection.NONE, detection.detect(frame(125, 0, 0), 100, 100));
        assertEquals(MotionDetection.MOTION, detection.detect(frame(125, 501, 160), 100, 100));
        assertEquals("mean luma 39", MotionDetection.TOO_DARK, detection.detect(frame(39, 0, 0), 100, 100));
        // A bright frame that follows a dark one is not compared, so even a jump from 39 to 200
        // reports no motion.
        assertEquals("no comparison across a dark frame", MotionDetection.NONE, detection.detect(frame(200, 0, 0), 100, 100));
    }
}
