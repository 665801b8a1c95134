/*
 * Holds the one path passed from ListMusicActivity to AudioConverterActivity through a static
 * field, which the converter reads when it opens.
 */
package brarazo.musiceditor.convertor;

/**
 * The converter's shared values: the path of the file chosen in ListMusicActivity. The font name
 * FontStyle and its Typeface txtface are the joiner's, one and the same through this class.
 */
public class Helper extends brarazo.musiceditor.joiner.Helper {
    public static String mainaudiopath;
}
