/*
 * A mutable record filled through setters, as MyAlbumActivity does with a file's name, path, size
 * text and durations.
 */
package brarazo.musiceditor.joiner;

/**
 * A song as the joiner's screens hand it on, as JSON through Gson. size and duration1 are the
 * texts shown in a row; duration is in milliseconds, 0 until ffmpeg has read the file.
 */
public class MusicItem {
    private String name;
    private String artist;
    /**
     * The file's full path, which MyAlbumActivity compares against the requested file to select
     * its row.
     */
    private String path;
    private String size;
    private String duration1;
    /**
     * Milliseconds. duration1 is this value formatted for display, but the two are set separately,
     * so each setter updates only its own field.
     */
    private long duration;

    public MusicItem(String name, String artist) {
        this.name = name;
        this.artist = artist;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDuration1() {
        return duration1;
    }

    public void setDuration1(String duration1) {
        this.duration1 = duration1;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
