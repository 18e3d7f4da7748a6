package com.mivorio.dev130378.app163255;

import android.content.ContentProvider;

/**
 * Base class for content providers over a SQLite database.
 */
abstract public class SQLiteContentProvider extends ContentProvider {

  /**
   * Per-thread flag, so each thread keeps its own transaction state.
   */
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
