/*
 * Holds a MusicItem together with an audio codec string as a plain mutable pair; both fields are
 * set in the constructor and may be replaced through the setters.
 */
package brarazo.musiceditor.joiner;

public class Music {
    private MusicItem musicItem;
    private String audio_codec;

    public Music(MusicItem musicItem, String audio_codec) {
        this.musicItem = musicItem;
        this.audio_codec = audio_codec;
    }

    public MusicItem getMusicItem() {
        return musicItem;
    }

    public void setMusicItem(MusicItem musicItem) {
        this.musicItem = musicItem;
    }

    public String getAudio_codec() {
        return audio_codec;
    }

    public void setAudio_codec(String audio_codec) {
        this.audio_codec = audio_codec;
    }
}
