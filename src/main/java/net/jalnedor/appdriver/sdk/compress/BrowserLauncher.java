/*
 * Opens the owning runner's url in a viewing activity, reading the runner's url and context fields
 * directly; RequestQueueRunner posts it to the main looper once its queue drains.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class BrowserLauncher
  implements Runnable
{
  private RequestQueueRunner owner;

  BrowserLauncher(RequestQueueRunner owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.owner.url));
    // NEW_TASK is needed because the stored context may not be an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (this.owner.contextRef.get() != null)
    {
      DebugLog.debug("show browser:" + this.owner.url);
      ((Context)this.owner.contextRef.get()).startActivity(intent);
    }
  }
}
