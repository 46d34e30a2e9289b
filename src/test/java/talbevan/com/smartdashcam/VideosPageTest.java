/*
 * Tests the videos page from end to end. The test records one clip of about 3 MB lasting just over
 * two seconds and waits for its database row. It then checks that the list shows that row with its
 * name, its 00:02 duration and its 3.0 MB size, and that tapping the row plays the clip's own file
 * in a dialog.
 */
package talbevan.com.smartdashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talbevan.com.smartdashcam.Device.*;

import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class VideosPageTest {

    @Test
    public void listsSavedClipsAndPlaysOne() throws Exception {
        setUp();
        MainActivity activity = start();
        click(activity, R.id.btn_round_record);
        // 3 × 1024 × 1024 bytes is what the row shows as 3.0 MB.
        writeClip(3 * 1024 * 1024);
        // 2100 ms of recording is shown as 00:02.
        advance(2100);
        click(activity, R.id.btn_round_record);
        waitForRows(1);
        Video video = Utils.mVideosDatabase.get_all_videos().get(0);
        click(activity, R.id.tab_videos);
        assertEquals(1, Utils.current_page);
        ListView list = (ListView) activity.findViewById(R.id.list_videos);
        assertEquals(1, list.getCount());
        String row = (String) list.getItemAtPosition(0);
        assertTrue(row, row.startsWith(video.name) && row.contains("00:02") && row.contains("3.0 MB"));
        shadowOf(list).performItemClick(0);
        // The player is found by type inside the dialog that the row click opened.
        VideoView player = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), VideoView.class);
        assertEquals(video.path, shadowOf(player).getVideoPath());
    }
}
