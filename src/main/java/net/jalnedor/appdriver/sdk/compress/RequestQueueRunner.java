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
  public String url;
  
  public RequestQueueRunner(Context paramContext, List paramList)
  {
    this.contextRef = new WeakReference(paramContext);
    if (paramList != null)
      this.requestQueue = new LinkedList(paramList);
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

  public final void enqueue(ApiRequest paramApiRequest)
  {
    this.requestQueue.add(paramApiRequest);
  }

  @Override
  public final void run()
  {
    
      Log.i("appdriver-log", "Communication Start");
      
      PreferenceStore preference = null;
      try
      {
         preference = new PreferenceStore((Context)this.contextRef.get());
        
        if (SystemSettings.getInstance((Context)this.contextRef.get()).isSuperSwitchEnabled())
        {  
          while (!this.requestQueue.isEmpty())
          {
            ApiRequest localApiRequest = (ApiRequest)this.requestQueue.peek();
            try
            {
              localApiRequest.redirectUrl = this.url;
              RequestResult localRequestResult = new HttpRequestTask((Context)this.contextRef.get(), localApiRequest).execute();
              localApiRequest.handleResult((Context)this.contextRef.get(), localRequestResult, this);
              this.requestQueue.poll();
            }
            catch (Exception localException2)
            {
              Log.e("appdriver-log", "queue task exception", localException2);
              throw new ApiException("queue task exception");
            }
          }
          if (this.url != null)
            new Handler(Looper.getMainLooper()).post(new BrowserLauncher(this));
        }
        Log.i("appdriver-log", "Communication End");
      }
      catch (ApiException localApiException)
      {
        if (preference != null) preference.saveRequestQueue(this.requestQueue);
        Log.e("appdriver-log", "Communication aborted");
      }
      catch (Throwable localThrowable)
      {
        if (preference != null) preference.saveRequestQueue(this.requestQueue);
        Log.e("appdriver-log", "SDK internal error", localThrowable);
      }      
  }
}
