/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, which gives each thread its own
 * inTransaction value.
 */
package com.garlenix.abdurrahmanalussi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
