/**
 * Splash-then-start base for the MIDlet: the constructor shows a BreakScreen and starts a thread
 * that spins until it reports STATE_DONE, calls init, sleeps the rest of splashDelay, then calls
 * layout.
 */
public abstract class GameLoop extends DisplayMidlet implements Runnable {
   protected BreakScreen screen;
   protected int splashDelay = 1000;

   public GameLoop() {
      this.screen = new BreakScreen();
      super.display.setCurrent(this.screen);
      (new Thread(this)).start();
   }

   public final void run() {
      try {
         // Wait until the splash screen is done
         while (this.screen.state != BreakScreen.STATE_DONE) {
         }

         long startTime = System.currentTimeMillis();
         this.init();
         long endTime = System.currentTimeMillis();
         // Subtracts init's duration.
         this.splashDelay = (int)(this.splashDelay + (startTime - endTime));
         if (this.splashDelay > 0) {
            Thread.sleep(this.splashDelay);
         }

         this.layout();
      } catch (Exception ex) {
      }

   }

   protected void init() {
   }

   protected void layout() {
   }
}
