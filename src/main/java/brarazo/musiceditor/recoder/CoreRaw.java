/*
 * Wraps one RandomAccessFile opened in one of two modes. open(long) writes samples from a given
 * point; open(int) and open(long, int) read in chunks through a reused byte buffer. Callers pick a
 * mode with an open, then call read or write, then close. write needs the write open, and read
 * needs a read open to have sized its buffer.
 */
package brarazo.musiceditor.recoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A raw file of 16-bit little-endian PCM samples, the same byte order that CoreWAV writes.
 * Positions and counts are in samples. I/O failures come out as RuntimeExceptions, which the
 * recorder's callers catch.
 */
public class CoreRaw {
    private final File m_File;
    private RandomAccessFile m_RandomAccessFile;
    private byte[] m_Bytes;

    public CoreRaw(File file) {
        m_File = file;
    }

    public long getSamples() {
        // Two bytes a sample: a 96000-byte file holds 48000 samples. An odd last byte is not
        // counted.
        return m_File.length() / 2;
    }

    /** Opens for writing from the given sample on; what came after it is dropped. */
    public void open(long sample) {
        try {
            m_RandomAccessFile = new RandomAccessFile(m_File, "rw");
            // Cutting the file to sample*2 bytes drops what followed, so recording can resume at a
            // point and replace the rest. A sample beyond the end lengthens the file instead.
            m_RandomAccessFile.setLength(sample * 2);
            m_RandomAccessFile.seek(sample * 2);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens for reading from the start, at most bufferSize samples a read. */
    public void open(int bufferSize) {
        open(0, bufferSize);
    }

    /** Opens for reading from the given sample, at most length samples a read. */
    public void open(long sample, int length) {
        try {
            m_RandomAccessFile = new RandomAccessFile(m_File, "r");
            m_RandomAccessFile.seek(sample * 2);
            m_Bytes = new byte[length * 2];
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Fills data from the front and gives the count of samples read, 0 at the end. */
    public int read(short[] data) {
        try {
            // Reads no more than the buffer made at open holds, and no more than data holds. For
            // example, a 1024-sample buffer and 4096-sample data read 1024.
            int wanted = Math.min(data.length * 2, m_Bytes.length);
            int got = 0;
            while (got < wanted) {
                int n = m_RandomAccessFile.read(m_Bytes, got, wanted - got);
                // The loop keeps reading until the request is filled or the file ends, since
                // RandomAccessFile.read may return fewer bytes than asked.
                if (n < 0) break;
                got += n;
            }
            ByteBuffer.wrap(m_Bytes, 0, got).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data, 0, got / 2);
            // An odd trailing byte is left out of the count, and entries of data past the count
            // keep their old values.
            return got / 2;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(short[] data) {
        // Encodes the shorts little-endian into one array, so the whole chunk is written at the
        // current position in one call.
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.asShortBuffer().put(data);
        try {
            m_RandomAccessFile.write(byteBuffer.array());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        try {
            // The file is null before any open, so closing without one does nothing.
            if (m_RandomAccessFile != null) m_RandomAccessFile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
