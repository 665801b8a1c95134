/*
 * A plain holder with public fields. m_Bps is bits per sample, so 16 bits with 2 channels makes 4
 * bytes a frame.
 */
package brarazo.musiceditor.recoder;

/**
 * The format of PCM audio: channels, samples per second and bits per sample.
 */
public class CoreFileInfoVO {
    public int m_Channels;
    public int m_SampleRate;
    public int m_Bps;

    public CoreFileInfoVO(int channels, int sampleRate, int bps) {
        m_Channels = channels;
        m_SampleRate = sampleRate;
        m_Bps = bps;
    }
}
