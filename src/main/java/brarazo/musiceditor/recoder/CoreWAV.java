package brarazo.musiceditor.recoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes shorts as little-endian PCM to a WAV file. The header is written up front and rewritten
 * with the final sizes on close.
 */
public class CoreWAV implements CoreSaveInterface {

	private ByteOrder m_ByteOrder = ByteOrder.LITTLE_ENDIAN;
	private int m_NumSamples;
	private int m_BytesPerSample;
	private CoreFileInfoVO m_CoreFileInfoVO;
	private RandomAccessFile m_RandomAccessFile;

	public CoreWAV(CoreFileInfoVO coreFileInfoVO, File file) {
		try {
			m_CoreFileInfoVO = coreFileInfoVO;
			m_NumSamples = 0;
			m_BytesPerSample = m_CoreFileInfoVO.m_Bps / 8;
			m_RandomAccessFile = new RandomAccessFile(file, "rw");
			// The header goes out first with a data size of zero so that samples land after it.
			saveAudio();
		}
		catch (IOException e) {
			// A target that can't be opened fails the construction, as a failed header write does.
			throw new RuntimeException(e);
		}
	}

	private void saveAudio() {
		int dataSize = m_NumSamples * m_CoreFileInfoVO.m_Channels * m_BytesPerSample;

		// Chunk tags are put byte by byte, so the byte order has no effect on them.
		writeData("RIFF", ByteOrder.BIG_ENDIAN);
		// RIFF size is 36 plus the data. 1000 stereo 16-bit frames give a dataSize of 4000 and a
		// field of 4036.
		writeData(8 + (20 + 8) + dataSize, m_ByteOrder);
		writeData("WAVE", ByteOrder.BIG_ENDIAN);
		// For example, 44100 Hz stereo at 2 bytes gives a byteRate of 176400 and a blockAlign of
		// 4.
		int byteRate = m_CoreFileInfoVO.m_SampleRate * m_CoreFileInfoVO.m_Channels * m_BytesPerSample;
		int blockAlign = m_CoreFileInfoVO.m_Channels * m_BytesPerSample;
		writeData("fmt ", ByteOrder.BIG_ENDIAN);
		// A 16-byte fmt chunk; format tag 1 is PCM.
		writeData(16, m_ByteOrder);
		writeData((short) 1, m_ByteOrder);
		writeData((short) m_CoreFileInfoVO.m_Channels, m_ByteOrder);
		writeData(m_CoreFileInfoVO.m_SampleRate, m_ByteOrder);
		writeData(byteRate, m_ByteOrder);
		writeData((short) blockAlign, m_ByteOrder);
		writeData((short) m_CoreFileInfoVO.m_Bps, m_ByteOrder);
		writeData("data", ByteOrder.BIG_ENDIAN);
		writeData(dataSize, m_ByteOrder);
	}

	private void writeData(String string, ByteOrder byteOrder) {
		try {
			byte[] array = string.getBytes("UTF-8");
			ByteBuffer byteBuffer = ByteBuffer.allocate(array.length);
			byteBuffer.order(byteOrder);
			byteBuffer.put(array);
			((Buffer) byteBuffer).flip();
			m_RandomAccessFile.write(byteBuffer.array());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void writeData(int data, ByteOrder byteOrder) {
		try {
			ByteBuffer byteBuffer = ByteBuffer.allocate(4);
			byteBuffer.order(byteOrder);
			byteBuffer.putInt(data);
			((Buffer) byteBuffer).flip();
			m_RandomAccessFile.write(byteBuffer.array());
		}
		catch (IOException e) {
			// An I/O failure in any header write escapes the constructor and close as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private void writeData(short data, ByteOrder byteOrder) {
		try {
			ByteBuffer byteBuffer = ByteBuffer.allocate(2);
			byteBuffer.order(byteOrder);
			byteBuffer.putShort(data);
			((Buffer) byteBuffer).flip();
			m_RandomAccessFile.write(byteBuffer.array());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void save(short[] shorts) {
		try {
			ByteBuffer byteBuffer;

			byteBuffer = ByteBuffer.allocate(shorts.length * 2);
            byteBuffer.order(m_ByteOrder);
            for (short aShort : shorts) byteBuffer.putShort(aShort);
            ((Buffer) byteBuffer).flip();
            m_RandomAccessFile.write(byteBuffer.array());
            // Counts frames, not shorts: 1000 shorts in stereo add 500. Counted once written, so
            // the header's sizes cover only the data that is there.
            m_NumSamples += shorts.length / m_CoreFileInfoVO.m_Channels;

		}
		catch (Exception e) {
			// A failed write reaches the caller, which reports the error.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		try {
			// Seeking to 0 overwrites the header in place with the final counts, and the samples
			// after it stay as they are.
			try {
				m_RandomAccessFile.seek(0);
				saveAudio();
			}
			finally {
				// The file is closed even when the header rewrite fails.
				m_RandomAccessFile.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
