/*
 * Holds only the callback that FfmpegController's execProcess calls, all on the thread that runs
 * it.
 */
package brarazo.musiceditor.joiner;

public class ShellUtils {
    /**
     * Follows one run of a program: the process when it starts, each line that it prints, then
     * its exit code.
     */
    public interface ShellCallback {
        void onStartProcess(Process process);

        void shellOut(String msg);

        void processComplete(int exitValue);
    }
}
