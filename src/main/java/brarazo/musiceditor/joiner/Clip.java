/*
 * Holds the properties of one media input; numeric fields start at -1 until assigned. clone makes
 * a shallow field-by-field copy.
 */
package brarazo.musiceditor.joiner;

public class Clip implements Cloneable {
  public String path;
  public int audioChannels = -1;
  public String startTime;
  public int audioBitrate = -1;
  public String audioCodec;
  public String audioBitStreamFilter;
  public String videoCodec;
  public String videoBitStreamFilter;
  public double duration = -1;
  public String durationStr;
  public String format;
  public String mimeType;
  public int height = -1;
  public int videoBitrate = -1;
  public String videoFps;
  public int width = -1;
  public String videoFilter;
  public String aspect;

  public Clip(String path){
    this.path = path;
  }

  @Override
  public Clip clone() throws CloneNotSupportedException {
    return (Clip) super.clone();
  }

  /**
   * False when no MIME type is set; "image/png" gives true and "audio/mpeg" gives false.
   */
  public boolean isImage(){
    return mimeType!=null ? mimeType.startsWith("image") : false;
  }
}
