/*
 * Copies audio from a CoreRaw source into a CoreSaveInterface sink on a background thread, and
 * reports progress, completion or failure by posting Runnables to the main looper. runThread reads
 * the source in 1000-short chunks, hands each chunk to save, posts progress, then adds the chunk
 * length to m_Current under a lock on the worker thread object. getProgress takes that same lock
 * to turn m_Current into a percentage, so it needs runThread to have been called first.
 */
package brarazo.musiceditor.recoder;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

public class CoreSaveFile {
	private Handler m_Handler = new Handler(Looper.getMainLooper());

	private File m_File;
	private CoreSaveInterface m_CoreSaveInterface;

	private long m_Samples;
	private long m_Current;

	private Thread m_Thread;

	public CoreSaveFile(File file, CoreSaveInterface coreSaveInterface) {
		m_File = file;
		m_CoreSaveInterface = coreSaveInterface;
	}

	public void runThread(final Runnable progress, final Runnable done, final Runnable error) {

		m_Thread = new Thread(new Runnable() {

			@Override
			public void run() {
				m_Current = 0;

				CoreRaw coreRaw = new CoreRaw(m_File);

				m_Samples = coreRaw.getSamples();

				short[] data = new short[1000];

				coreRaw.open(data.length);

				while(!Thread.currentThread().isInterrupted()) {
					try {
						long length = coreRaw.read(data);

						// A read of zero or less ends the copy: done is posted, then sink and
						// source are closed.
						if(length<=0) {
							m_Handler.post(done);
							if(m_CoreSaveInterface!=null)
								m_CoreSaveInterface.close();
							coreRaw.close();
							return;
						}

						// The last read may fill only the front of data.
						m_CoreSaveInterface.save(length < data.length ? Arrays.copyOf(data, (int) length) : data);

						m_Handler.post(progress);

						// m_Current is updated under the thread's lock, the same lock getProgress
						// takes.
						synchronized (m_Thread) {
							m_Current += length;
						}

					}
					catch (RuntimeException e) {
						try {
							e.printStackTrace();
							m_Handler.post(error);
							if(m_CoreSaveInterface!=null)
								m_CoreSaveInterface.close();
							coreRaw.close();
							return;
						}
						catch (Throwable t) {
							if(m_CoreSaveInterface!=null)
								m_CoreSaveInterface.close();
							coreRaw.close();
						}
					}
				}

				// Reached only after an interrupt, which closes both without posting done or
				// error.
				if(m_CoreSaveInterface!=null)
					m_CoreSaveInterface.close();
				coreRaw.close();
			}
		});

		m_Thread.start();
	}

	public int getProgress() {
		synchronized (m_Thread) {
			try {
				// Integer percentage of samples copied, for example 25000 of 100000 gives 25; zero
				// m_Samples throws ArithmeticException and yields 1.
				return (int)((m_Current*100)/m_Samples);
			}
			catch (Exception e) {
				return 1;
			}
		}
	}

}
