/*
 * Every call builds an argument list and hands it to execProcess. execProcess starts ffmpeg,
 * streams its merged output line by line to a ShellCallback, and reports the exit code once the
 * output ends. getInfo uses its own callback to collect that text, then pulls the duration and the
 * first audio codec out of it with regexes. The calls block the calling thread until ffmpeg exits,
 * so callers run them on worker threads.
 */
package brarazo.musiceditor.joiner;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ffmpeg program as a process: reads a file's audio info, joins files into one, and
 * converts a file into the format of its output name. ffmpeg prints all of this, its progress
 * lines ("time=00:00:01.25") included, to its error stream, which is read line by line.
 */
public class FfmpegController {
    /**
     * Matches a line such as "Duration: 00:03:25.40"; the seconds keep their fraction.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    /**
     * Only the first match is used, so with several audio streams the first stream's codec is
     * taken.
     */
    private static final Pattern AUDIO_CODEC = Pattern.compile("Audio: (\\w+)");

    private final String mFfmpegBin;

    /**
     * Looks for the ffmpeg program on the PATH; throws IOException where there is none.
     */
    public FfmpegController(Context context) throws IOException {
        // PATH entries are tried in order, and the first executable ffmpeg wins.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File bin = new File(dir, "ffmpeg");
            if (bin.canExecute()) {
                mFfmpegBin = bin.getPath();
                return;
            }
        }
        throw new IOException("ffmpeg not found");
    }

    /**
     * Fills in the clip's audio codec, its duration in seconds and the same as "HH:mm:ss.SS". Both
     * stay unset where ffmpeg can't read the file.
     */
    public Clip getInfo(final Clip clip) throws IOException, InterruptedException {
        final StringBuilder out = new StringBuilder();
        // With an input and no output, ffmpeg prints the input's info and exits with an error. The
        // exit code is ignored here and only the text counts.
        execProcess(Arrays.asList(mFfmpegBin, "-hide_banner", "-nostdin", "-i", clip.path), new ShellUtils.ShellCallback() {
            @Override
            public void onStartProcess(Process process) {
            }

            @Override
            public void shellOut(String msg) {
                out.append(msg).append('\n');
            }

            @Override
            public void processComplete(int exitValue) {
            }
        });
        Matcher duration = DURATION.matcher(out);
        if (duration.find()) {
            clip.durationStr = duration.group(1) + ":" + duration.group(2) + ":" + duration.group(3);
            // Example: "01:02:03.50" gives 1*3600 + 2*60 + 3.5 = 3723.5 seconds.
            clip.duration = Integer.parseInt(duration.group(1)) * 3600 + Integer.parseInt(duration.group(2)) * 60
                    + Double.parseDouble(duration.group(3));
        }
        Matcher codec = AUDIO_CODEC.matcher(out);
        if (codec.find()) {
            clip.audioCodec = codec.group(1);
        }
        return clip;
    }

    /**
     * Joins the audio of the files, in their order, into out, encoded as out's extension names.
     * ffmpeg's concat filter brings inputs of any format, rate or layout to one.
     */
    public void concatAudioFiles(ArrayList<String> paths, String out, ShellUtils.ShellCallback callback)
            throws IOException, InterruptedException {
        // -y lets ffmpeg replace an existing out, since -nostdin leaves it no way to ask.
        List<String> cmd = new ArrayList<>(Arrays.asList(mFfmpegBin, "-y", "-hide_banner", "-nostdin"));
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            cmd.add("-i");
            cmd.add(paths.get(i));
            // Each input's first audio stream is labelled in order. For two files the filter
            // becomes "[0:a:0][1:a:0]concat=n=2:v=0:a=1[out]".
            filter.append('[').append(i).append(":a:0]");
        }
        filter.append("concat=n=").append(paths.size()).append(":v=0:a=1[out]");
        cmd.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[out]", out));
        execProcess(cmd, callback);
    }

    /**
     * Converts the audio of in into out, encoded as out's extension names (mp3, m4a, wav, ogg,
     * flac); pictures and video are left out.
     */
    public void convertAudio(String in, String out, ShellUtils.ShellCallback callback)
            throws IOException, InterruptedException {
        // No codec options are passed, so ffmpeg's defaults for the output container decide the
        // codec and bitrate.
        execProcess(Arrays.asList(mFfmpegBin, "-y", "-hide_banner", "-nostdin", "-i", in, "-vn", out), callback);
    }

    private void execProcess(List<String> cmd, ShellUtils.ShellCallback callback)
            throws IOException, InterruptedException {
        // Merging stderr into stdout lets one reader see both info and progress, and keeps the
        // process from stalling on an error pipe that nobody reads.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The process is handed over before any output, so a caller can keep it and destroy it to
        // stop the run.
        callback.onStartProcess(process);
        // readLine ends a line at '\r' too, so each progress update comes as a line of its own.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                callback.shellOut(line);
            }
        } catch (IOException e) {
            // the stream closes under the reader when the process is destroyed
        } finally {
            reader.close();
        }
        // This is called only after the output ends, so a callback sees every line before the exit
        // code. waitFor blocks until ffmpeg exits.
        callback.processComplete(process.waitFor());
    }
}
