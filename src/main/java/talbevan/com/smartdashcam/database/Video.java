package talbevan.com.smartdashcam.database;

/**
 * A saved clip: duration in seconds, size in bytes, lock 1 when the loop may not delete it.
 */
public class Video {
    public String id;
    public String name;
    public String path;
    public String thumb;
    public String srtFilepath;
    public int duration;
    public long size;
    public int lock;
}
