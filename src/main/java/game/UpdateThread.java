/*
 * Runs on its own thread, calling MainCanvas.incrementLoadCount until the load count reaches 100.
 */
package game;

final class UpdateThread extends Thread {
    public final void run() {
        try {
            while (MainCanvas.getLoadCount() < 100) {
            	MainCanvas.incrementLoadCount();
            } 
        } catch(Exception exception) {
            // Any exception ends the loop early, so the thread stops after printing the trace.
            exception.printStackTrace();
        }
    }
}
