/*
 * Sends queued ApiRequests one at a time on the thread that runs it. Each goes through
 * HttpRequestTask, and its result is passed back to the request together with this runner. A
 * request leaves the queue only after its result is handled, so after a failure the unsent rest,
 * including the failing request, is saved through PreferenceStore for a later restore. When the
 * queue empties and url is set, BrowserLauncher opens it on the main thread.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * リクエストを順番に送信するQueue
 */
public final class RequestQueueRunner implements Runnable
{
  private final Queue requestQueue;
  final WeakReference contextRef;
  /**
   * Copied into each request as redirectUrl just before sending, and read by BrowserLauncher after
   * the queue drains.
   */
  public String url;
  
  public RequestQueueRunner(Context context, List requests)
  {
    // The list is copied, so later changes to the caller's list do not touch the queue.
    this.contextRef = new WeakReference(context);
    if (requests != null)
      this.requestQueue = new LinkedList(requests);
    else 
      this.requestQueue = new LinkedList();
  }

  public final Queue getQueue()
  {
    return this.requestQueue;
  }

  public final void clearQueue()
  {
    this.requestQueue.clear();
  }

  public final void enqueue(ApiRequest request)
  {
    this.requestQueue.add(request);
  }

  @Override
  public final void run()
  {
    
      Log.i("appdriver-log", "Communication Start");
      
      PreferenceStore preference = null;
      try
      {
         preference = new PreferenceStore((Context)this.contextRef.get());
        
        // When the super switch reads off, nothing is sent and nothing is saved. The queue stays
        // only in this object's memory.
        if (SystemSettings.getInstance((Context)this.contextRef.get()).isSuperSwitchEnabled())
        {  
          while (!this.requestQueue.isEmpty())
          {
            // peek rather than poll keeps a request that throws at the head, so it is part of the
            // saved queue.
            ApiRequest request = (ApiRequest)this.requestQueue.peek();
            try
            {
              request.redirectUrl = this.url;
              RequestResult result = new HttpRequestTask((Context)this.contextRef.get(), request).execute();
              request.handleResult((Context)this.contextRef.get(), result, this);
              this.requestQueue.poll();
            }
            catch (Exception e)
            {
              Log.e("appdriver-log", "queue task exception", e);
              // Every failure becomes ApiException, which stops the loop and sends control to the
              // handler that saves the remaining queue.
              throw new ApiException("queue task exception");
            }
          }
          if (this.url != null)
            new Handler(Looper.getMainLooper()).post(new BrowserLauncher(this));
        }
        Log.i("appdriver-log", "Communication End");
      }
      catch (ApiException e)
      {
        if (preference != null) preference.saveRequestQueue(this.requestQueue);
        Log.e("appdriver-log", "Communication aborted");
      }
      catch (Throwable t)
      {
        if (preference != null) preference.saveRequestQueue(this.requestQueue);
        Log.e("appdriver-log", "SDK internal error", t);
      }      
  }
}
