/*
 * Lists the clips stored in the shared database, oldest first, one text row each, and plays a
 * tapped clip in a dialog. The list is rebuilt every time the page becomes visible, which also
 * sets Utils.current_page to 1. Rows and the videos list are built in the same pass, so row
 * positions line up with list indexes.
 */
package talbevan.com.smartdashcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The clips saved in the database; a tap plays one.
 */
public class VideosFragment extends Fragment {
    private ListView list_videos;
    /**
     * This is replaced on each load; the click handler relies on its index matching the row
     * position.
     */
    private List<Video> videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);
        list_videos = view.findViewById(R.id.list_videos);
        // The empty view shows in place of the list when the database returns no clips.
        list_videos.setEmptyView(view.findViewById(R.id.txt_no_videos));
        list_videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play_video(videos.get(position));
            }
        });
        load_videos();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Utils.current_page = 1;
            // setUserVisibleHint can come before onCreateView, when list_videos is still null;
            // onCreateView then does the first load itself.
            if (list_videos != null)
                load_videos();
        }
    }

    private void load_videos() {
        videos = Utils.mVideosDatabase.get_all_videos();
        List<String> rows = new ArrayList<>();
        for (Video video : videos) {
            // For example, name "a", duration 125 and size 3,670,016 bytes give "a   02:05   3.5
            // MB", with the locked label appended only when lock is 1.
            rows.add(String.format(Locale.US, "%s   %s   %.1f MB%s", video.name, Utils.parseToTimer_Minute(video.duration),
                    video.size / (1024.0 * 1024.0), video.lock == 1 ? "   " + getString(R.string.locked) : ""));
        }
        list_videos.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    private void play_video(Video video) {
        VideoView videoView = new VideoView(getActivity());
        videoView.setVideoPath(video.path);
        // The dialog has no buttons and playback starts right after show, once the view is
        // attached.
        new AlertDialog.Builder(getActivity()).setTitle(video.name).setView(videoView).show();
        videoView.start();
    }
}
