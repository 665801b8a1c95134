/*
 * Sink contract: save receives chunks in order, and close ends writing.
 */
package brarazo.musiceditor.recoder;

public interface CoreSaveInterface {
    void save(short[] shorts);

    void close();
}
