package com.mivorio.dev130378.app163255;

import android.os.AsyncTask;

/**
 * Background work an ActionBarSherlock screen holds while it runs, so that it can cancel it when
 * it stops or goes away.
 */
public abstract class PendingTask extends AsyncTask<Void, Void, Void> {
}
