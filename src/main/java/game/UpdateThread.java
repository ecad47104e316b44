package game;

final class UpdateThread extends Thread {
    public final void run() {
        try {
            while (MainCanvas.getProgress() < 100) {
            	MainCanvas.advance();
            } 
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }
}
