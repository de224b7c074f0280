/*
 * Exposes this app's log files as a read-only content provider. Every entry point first runs
 * validate, which turns the URI into null for the whole collection or a non-negative index for one
 * file. query lists the matching files with their index as the row id, or returns a single
 * existing file; openFile returns a read-only descriptor for one indexed file. onCreate must run
 * first, because it sets the directory that the other calls read. Insert, update and delete change
 * nothing.
 */
package com.amazon.sync.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This provider allows reading the content of CSF log files.
 */

public final class CSFLogProvider extends ContentProvider {

  private static final String 	AUTHORITY      = "com.amazon.sync.service.log";
  private static final String 	CONTENT_TYPE   = "com.amazon.sync.log";
  private static final String 	LOG_PREFIX     = "csf";

  // Matches a log file with or without an integer index e.g. "csf.log" or "csf.<index>.log"
  // Matched groups:
  // - (1) - numeric index
  private static final Pattern 	LOGFILE_PATTERN = Pattern.compile(LOG_PREFIX + "\\.(?:(\\d+)\\.)?log");

  /**
   * Set once in onCreate to the app's files directory; query and openFile both resolve log names
   * against it.
   */
  private File m_logDir;

  @Override
  public boolean onCreate() {
    m_logDir = getContext().getFilesDir();
    return true;
  }

  @Override
  public String getType(final Uri uri) {
    // An index is reported with the item type even when no such file exists; existence is only
    // checked in query and openFile.
    final Integer idx = validate(uri);
    return ((idx == null) ? ("vnd.android.cursor.dir/" + CONTENT_TYPE) :
      ("vnd.android.cursor.item/" + CONTENT_TYPE));
  }

  @Override
  public Cursor query(
    final Uri 	  uri,
    final String[]  projection,
    final String  selection,
    final String[]  selectionArgs,
    final String  sortOrder
  ) {
    final Integer idx = validate(uri);
    final MatrixCursor ret =
      new MatrixCursor(new String[] {
        BaseColumns._ID,
        MediaColumns.DATA
      });

    if (idx == null) {
      // Querying the collection ("dir" URI)

      final Map<Integer, String> fileMap = new HashMap<Integer, String>();
      // The filter is called for its side effect of filling fileMap; only names accepted into the
      // map reach the cursor.
      m_logDir.list(new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String filename) {
          final Matcher matcher = LOGFILE_PATTERN.matcher(filename);
          if (matcher.matches()) {
            final String idString = matcher.group(1);
            if (idString != null) {
              // A digit run too long for an int makes parseInt throw, so such a file name fails
              // the whole query.
              final int idx = Integer.parseInt(idString);
              fileMap.put(idx, filename);
            } else {
              // The unindexed name takes key 0, so if "csf.0.log" also exists, whichever the
              // listing visits later replaces the other in the map.
              fileMap.put(0, filename);
            }
            return true;
          }
          return false;
        }
      });

      // HashMap order is unspecified, so rows are not guaranteed to come out sorted by index.
      for (Map.Entry<Integer, String> entry : fileMap.entrySet()) {
        ret.addRow(new Object[] { entry.getKey(), entry.getValue() });
      }
    } else {
      // Querying a specific log file ("item" URI)
      final File logFile = new File(m_logDir, ((idx > 0) ? (LOG_PREFIX + "." + idx + ".log") : (LOG_PREFIX + ".log")));
      // A missing file yields an empty cursor rather than an exception.
      if (logFile.exists()) {
        ret.addRow(new Object[] { idx, logFile.getName() });
      }
    }

    return ret;
  }

  @Override
  public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
    final Integer idx = validate(uri);
    if (idx == null) {
      throw new FileNotFoundException("Invalid URI path");
    }

    // Same naming rule as query: index 0 maps to "csf.log", and index 3 maps to "csf.3.log".
    final File logFile = new File(m_logDir, ((idx > 0) ? (LOG_PREFIX + "." + idx + ".log") : (LOG_PREFIX + ".log")));
    if (!logFile.exists()) {
      throw new FileNotFoundException("No entry for " + uri);
    }

    // The descriptor is read-only whatever mode the caller asked for.
    return ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    return null;
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
    return 0;
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    return 0;
  }

  /**
   * Returns null for a path with no segments and the parsed value for a single decimal segment;
   * for example, path "/2" gives 2. Any other authority, more than one segment, or a non-numeric
   * or negative segment throws RuntimeException.
   */
  private static Integer validate(final Uri uri) {
    final String authority = uri.getAuthority();
    final List<String> path = uri.getPathSegments();

    if (!authority.equals(AUTHORITY)) {
      throw new RuntimeException("invalid URI authority");
    }

    if (path.size() > 1) {
      throw new RuntimeException("invalid URI path");
    }

    Integer ret;
    if (path.size() == 0) {
      ret = null;  // Collection
    } else {
      try {
        ret = Integer.parseInt(path.get(0), 10);
      } catch (final NumberFormatException ex) {
        throw new RuntimeException("invalid URI path", ex);
      }
      // A string such as "-1" parses without error, so negative indexes need this explicit check.
      if (ret < 0) {
        throw new RuntimeException("invalid URI path");
      }
    }
    return ret;
  }

}
