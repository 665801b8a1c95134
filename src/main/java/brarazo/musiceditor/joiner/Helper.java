/*
 * Holds static values shared across screens: a font asset file name, a typeface slot, a duration,
 * a counter and a share text.
 */
package brarazo.musiceditor.joiner;

import android.graphics.Typeface;

public class Helper {

    public static String FontStyle="Orkney-Regular.otf";
    public static Typeface txtface;
    public static int duration;
    public static int AdsClick = 0 ;
    public static String share_string = "Hey!Check Out MP3 Joiner can can join unlimited number of audio files into one file even if they are of different extensions or Bitrates..!!!";

}
