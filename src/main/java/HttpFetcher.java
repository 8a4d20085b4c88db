/*
 * Fetches a URL body on a background thread and exposes it through synchronized flags that a
 * caller polls. The caller sets url, must have set finished to true, and then calls startFetch;
 * otherwise the thread does nothing. The thread sets waiting and runs fetch, which stores the body
 * (or null) and clears waiting. The thread then sets fetching to whether a body arrived and clears
 * finished.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher {
   private HttpFetcher.FetchThread fetchThread;
   public String url;
   public String result = null;
   private boolean fetching = false;
   private boolean finished = false;
   private boolean waiting = true;
   Pasjans game;

   public HttpFetcher(Pasjans game) {
      this.game = game;
   }

   public void startFetch() {
      this.fetchThread = new HttpFetcher.FetchThread(this);
      this.fetchThread.start();
   }

   public synchronized boolean isWaiting() {
      return this.waiting;
   }

   public synchronized void setWaiting(boolean waiting) {
      this.waiting = waiting;
   }

   public synchronized boolean isFetching() {
      return this.fetching;
   }

   public synchronized void setFetching(boolean fetching) {
      this.fetching = fetching;
   }

   public synchronized boolean isFinished() {
      return this.finished;
   }

   public synchronized void setFinished(boolean finished) {
      this.finished = finished;
   }

   public synchronized void setResult(String result) {
      this.result = result;
   }

   public synchronized String getResult() {
      return this.result;
   }

   /**
    * Reads the whole response as one char per byte, with no charset decoding; when the server
    * reports a length, at most that many bytes are read. An IOException leaves body null, and the
    * result is then overwritten with null.
    */
   public synchronized void fetch(String address) {
      String body = null;
      HttpConnection connection = null;
      InputStream stream = null;
      StringBuffer buffer = new StringBuffer();

      try {
         connection = (HttpConnection)Connector.open(address, Connector.READ_WRITE);
         connection.setRequestMethod("GET");
         stream = connection.openInputStream();
         int length = (int)connection.getLength();
         int read;
         if (length != -1) {
            for (int i = 0; i < length && (read = stream.read()) != -1; ++i) {
               buffer.append((char)read);
            }
         } else {
            while ((read = stream.read()) != -1) {
               buffer.append((char)read);
            }
         }

         if (stream != null) {
            stream.close();
         }

         this.result = body = buffer.toString();
      } catch (IOException ex) {
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }

            if (connection != null) {
               connection.close();
            }
         } catch (IOException ex) {
         }

      }

      // Reached after success or after an IOException, so waiting is cleared and the thread's wait
      // loop can end.
      this.setResult(body);
      this.setWaiting(false);

   }

   protected void releaseThread() {
      this.fetchThread = null;
   }

   private static class FetchThread extends Thread {
      private final HttpFetcher fetcher;

      private FetchThread(HttpFetcher fetcher) {
         this.fetcher = fetcher;
      }

      public synchronized void run() {
         if (this.fetcher.isFinished()) {
            this.fetcher.setWaiting(true);
            this.fetcher.fetch(this.fetcher.url);

            // Busy-wait until the fetch has cleared the waiting flag
            while (this.fetcher.isWaiting()) {
            }

            // fetching ends up true only when a body was read. finished is cleared, so another
            // startFetch does nothing until finished is set again.
            this.fetcher.setFetching(this.fetcher.result != null);
            this.fetcher.setFinished(false);
         }

      }
   }
}
