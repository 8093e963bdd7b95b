/*
 * Holds the context that cache entries are read from; it can move to another context.
 */
package app.task

import android.content.Context

class ContextHolder(var context: Context)
