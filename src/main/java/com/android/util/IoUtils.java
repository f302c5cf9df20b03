/*
 * Stream and file helpers: copying with optional AES wrapping and progress callbacks, reading
 * text, closing and draining resources, detecting a file's charset, and overwrite-then-delete.
 * Every copyStream and copyStreamToFile overload ends in the seven-argument copyStream. When props
 * is non-null, that method wraps the input via wrapCipherStream, and it closes both streams unless
 * told not to. The props keys encrypt and version (default 2) drive both that wrapper and
 * adjustSizeForCipher, and key is read only by the wrapper. Copy failures leave as an IOException
 * thrown unchecked through rethrow.
 */
package com.android.util;

import android.database.Cursor;
import android.os.Build;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.AppImpl;

import crypt.AesCipher;
import crypt.AesInputStream;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Properties;
import lombok.SneakyThrows;

public class IoUtils extends Build {

  /**
   * Performs one read into buffer at offset start, asking for at most totals - start bytes, and
   * returns the new fill offset. A start of -1, an already full buffer or end of stream each
   * return start unchanged. Example: start 0, totals 100 and a read of 40 give 40, and the next
   * call asks for up to 60 bytes at offset 40.
   */
  public static int readChunk(InputStream in, final byte[] buffer,
      int start, int totals) throws IOException {
    if (start == -1 || start >= totals) {
      return start;
    }
    final byte[] read = new byte[(totals - start)];
    final int len = in.read(read, 0, read.length);
    if (len != -1) {
      System.arraycopy(read, 0, buffer, start, len);
      return start += len;
    }
    return start;
  }

  /**
   * Predicts the size after the cipher step by adding (encrypt true) or subtracting the header
   * length for the props version plus padding of 16 - size % 16. That padding is 1 to 16, so an
   * exact multiple of 16 still gains a full block. Example: size 100 gives leftOver 4, so
   * encryption adds header + 12. Null props leaves size unchanged.
   */
  public static long adjustSizeForCipher(long size, final Properties props)
      throws IOException {
    if (props != null) {
      final boolean encrypt = "true".equals(props.getProperty("encrypt"));
      final long block = AesCipher.headerLength(Integer.parseInt(props
          .getProperty("version", "2")));
      final int leftOver = (int) (size % 16);
      if (encrypt) {
        size += block + (16 - (int) Math.ceil(leftOver));
      } else {
        size += -(16 - (int) Math.ceil(leftOver)) - block;
      }
    }
    return size;
  }

  /**
   * Opens out before copying, so a missing directory throws FileNotFoundException before in is
   * read; total 0 is passed as the expected size.
   */
  public static long copyStreamToFile(final InputStream in, final File out,
      final int bufferSize, final ProgressListener pr, final Properties props)
      throws FileNotFoundException, InterruptedException {
    return copyStream(in, new FileOutputStream(out), 0, bufferSize, pr, true,
        props);
  }

  public static long copyStreamToFile(final InputStream in, final File out,
      final int bufferSize, final Properties props)
      throws FileNotFoundException {
    return copyStream(in, new FileOutputStream(out), bufferSize, props);
  }

  /**
   * Catches everything, including FileNotFoundException from opening out, and rethrows it
   * unchecked, so no throws clause is needed.
   */
  public static long copyStreamToFile(final InputStream in, final File out,
      final long size, final int bufferSize, final ProgressListener pr,
      final Properties props) {
    try {
      return copyStream(in, new FileOutputStream(out), size, bufferSize, pr,
          true, props);
    } catch (final Throwable e) {
      throw rethrow(e);
    }
  }

  public static long copyStream(final InputStream in, final OutputStream out,
      final int bufferSize, final ProgressListener pr, final Properties props) {
    return copyStream(in, out, 0, bufferSize, pr, true, props);
  }

  public static long copyStream(final InputStream in, final OutputStream out,
      final int bufferSize, final ProgressListener pr,
      final boolean closeAfterFinish, final Properties props) {
    return copyStream(in, out, 0, bufferSize, pr, closeAfterFinish, props);
  }

  public static long copyStream(final InputStream in, final OutputStream out,
      final int bufferSize, final Properties props) {
    return copyStream(in, out, 0, bufferSize, null, true, props);
  }

  public static long copyStream(final InputStream in, final OutputStream out,
      final long total, final int bufferSize, final ProgressListener progress,
      final Properties props) {
    return copyStream(in, out, total, bufferSize, progress, true, props);
  }

  /**
   * Reads until end of stream, writing each chunk to out, and returns the number of bytes written,
   * counted from the possibly cipher-wrapped stream.
   */
  public static long copyStream(final InputStream inWrapped,
      final OutputStream out, final long total, final int bufferSize,
      final ProgressListener progress, final boolean closeAfterFinish,
      final Properties props) {
    long totals = 0;
    int len1 = 0;
    final Exception exception;
    InputStream in = inWrapped;
    try {
      // total also reaches the cipher stream as its size.
      if (props != null) {
        in = wrapCipherStream(in, bufferSize, props, total);
      }
      // bufferSize must be positive: with a zero-length buffer read returns 0, which the loop test
      // keeps accepting.
      final byte[] buffer = new byte[bufferSize];
      while ((len1 = in.read(buffer)) >= 0) {
        out.write(buffer, 0, len1);
        totals += len1;
        if (progress != null) {
          // Reports each chunk's length, not a running sum, alongside total, so listeners must
          // accumulate it themselves.
          progress.onProgress(len1, total);
        }
      }
      if (closeAfterFinish) {
        // Closed here, not quietly: a failed close (an upload's final reply) fails the copy.
        out.close();
      }
      return totals;
    } catch (final Exception e) {
      // Only exception.toString() survives, as the new IOException's message; no cause is
      // attached.
      exception = e;
    } finally {
      // Runs on success and on failure; closeQuietly swallows errors, so this second close of out
      // cannot replace the returned count or the pending exception.
      if (closeAfterFinish) {
        closeQuietly(out);
        closeQuietly(in);
      }
    }
    // Any failure is rethrown as an IOException.
    throw rethrow(new IOException(exception.toString()));
  }

  /**
   * Copies from in to out with a buffer sized for the range start..end and closes both streams
   * once the copy starts; cipher props are rejected.
   */
  @SneakyThrows
  public static long copyRange(final InputStream in, final OutputStream out,
      final long start, final long end, final int bufferSize,
      final ProgressListener pr, final Properties props) throws IOException {
    int offset = 0;
    long len1 = 0;
    long wrote = start;
    final long need = end - start;
    // end must exceed start; equal or reversed bounds throw before the try, so the streams are not
    // closed in that case.
    if (need <= 0) {
      throw new IOException("wrong size! >> " + end + " >> " + start);
    }
    try {
      if (props != null) {
        throw new IOException("Not supported!");
      }
      byte[] buf;
      // The buffer is the smaller of bufferSize and the range length; for example, start 0, end
      // 100 and bufferSize 8192 give a 100-byte buffer.
      if (need > bufferSize) {
        buf = new byte[bufferSize];
      } else {
        buf = new byte[(int) need];
      }
      // The loop stops only at end of stream, not at end, so the caller's input must already be
      // limited to the range.
      while ((len1 = in.read(buf)) >= 0) {
        out.write(buf, offset, (int) len1);
        wrote += len1;
        if (pr != null) {
          // Progress gets each chunk's length with end, not the range length, as the total.
          pr.onProgress((int) len1, end);
        }
      }
      // Returns start plus the bytes copied; for example, start 500 with 100 bytes copied gives
      // 600.
      return wrote;
    } finally {
      closeQuietly(out);
      closeQuietly(in);
    }
  }

  public static long copyRange(final InputStream in, final OutputStream out,
      final long start, final long end, final int bufferSize,
      final Properties props) throws IOException {
    return copyRange(in, out, start, end, bufferSize, null, props);
  }

  /**
   * Builds an AesInputStream from the encrypt flag, total size, version and buffer size. The key
   * property first goes through AppImpl.settings.decryptSecret to produce the base64 key. Null
   * props returns in itself.
   */
  public static InputStream wrapCipherStream(final InputStream in,
      final int bufferSize, final Properties props, final long totalSize)
          throws IOException {
    if (props != null) {
      final boolean encrypt = "true".equals(props.getProperty("encrypt"));
      final String key = props.getProperty("key");
      final int version = Integer.parseInt(props.getProperty("version", "2"));
      final String b64Key = AppImpl.settings.decryptSecret(key, true);
      return new AesInputStream(in, bufferSize, totalSize, encrypt, b64Key,
          version);
    }
    return in;
  }

  /**
   * Appends separator after every line, including the last, so "a\r\nb" with "\n" becomes "a\nb\n"
   * and empty input gives "". The reader is closed on every path.
   */
  private static String readAllLines(final BufferedReader reader,
      final String separator) throws IOException {
    try {
      final StringBuilder sb = new StringBuilder();
      String s;
      while ((s = reader.readLine()) != null) {
        sb.append(s).append(separator);
      }
      reader.close();
      return sb.toString();
    } finally {
      closeQuietly(reader);
    }
  }

  public static String readString(final InputStream in, final int bufferSize)
      throws IOException {
    return readString(in, "UTF-8", bufferSize);
  }

  /**
   * Decodes all of in with charsetName, falling back to UTF-8 when the name is unsupported; line
   * endings come out as "\n". A null stream yields "", and the readers and in are closed
   * afterwards.
   */
  public static String readString(final InputStream in,
      final String charsetName, final int bufferSize) throws IOException {
    if (in == null) {
      return "";
    }
    InputStreamReader r = null;
    BufferedReader reader = null;
    try {
      try {
        r = new InputStreamReader(in, charsetName);
      } catch (final UnsupportedEncodingException e) {
        r = new InputStreamReader(in, "UTF-8");
      }
      reader = new BufferedReader(r, bufferSize);
      reader.mark(bufferSize);
      return readAllLines(reader, "\n");
    } finally {
      closeQuietly(r);
      closeQuietly(reader);
    }
  }

  /**
   * Guesses the file's character encoding with juniversalchardet from at most six 2048-byte chunks
   * (12 KiB), stopping early at end of file or once the detector is done. Returns the charset
   * name, or null when it is undetermined or on any error, which is only printed.
   */
  public static String hashFile(final String path) {
    String result = null;
    final UniversalDetector acc = new UniversalDetector(null);
    InputStream s = null;
    try {
      s = new FileInputStream(path);
      final byte[] buf = new byte[2048]; // Buffer size
      int readed = 0;
      for (int i = 0; i <= 5; i++) { // Read at most 6 chunks
        readed = s.read(buf);
        if (readed <= 0 || acc.isDone()) {
          break;
        }
        acc.handleData(buf, 0, readed);
      }
      // dataEnd must come before getDetectedCharset so the detector settles its guess.
      acc.dataEnd();
      result = acc.getDetectedCharset();
    } catch (final Exception e) {
      e.printStackTrace();
    } finally {
      closeQuietly(s);
    }
    return result;
  }

  /**
   * Closes the cursor if it is not null.
   */
  public static void closeCursor(final Cursor cursor) {
    if (cursor != null) {
      cursor.close();
    }
  }

  /**
   * Closes the specified stream.
   * 
   * @param stream
   *          The stream to close.
   */
  public static void closeQuietly(final Closeable stream) {
    try {
      if (stream != null) {
        // Each flush failure is swallowed separately so close is still attempted, and buffered
        // data is pushed out before close errors are ignored.
        if (stream instanceof OutputStream) {
          try {
            ((OutputStream) stream).flush();
          } catch (final IOException e) {
          }
        } else if (stream instanceof PrintWriter) {
          try {
            ((PrintWriter) stream).flush();
          } catch (final Exception e) {
          }
        } else if (stream instanceof BufferedWriter) {
          try {
            ((BufferedWriter) stream).flush();
          } catch (final Exception e) {
          }
        }
        stream.close();
      }
    } catch (final IOException e) {
    }
  }

  /**
   * Deletes children before their directory, since File.delete removes only empty directories. A
   * null from listFiles skips the children, and delete results are ignored.
   */
  public static void deleteRecursively(final File fileOrDirectory) {
    if (fileOrDirectory != null && fileOrDirectory.exists()) {
      if (fileOrDirectory.isDirectory()) {
        final File[] ch = fileOrDirectory.listFiles();
        if (ch != null) {
          for (final File child : ch) {
            deleteRecursively(child);
          }
        }
      }
      fileOrDirectory.delete();
    }
  }

  /**
   * Reads the entire contents of {@code in}, discards them and closes the
   * stream.
   */
  public static void drainStream(final InputStream in) {
    if (in == null) {
      return;
    }
    // close is reached only once end of stream is hit; a read error is swallowed and the stream is
    // left open.
    try {
      int b;
      do {
        b = in.read();
      } while (b != -1);
      closeQuietly(in);
    } catch (final IOException e) {
    } catch (final IllegalStateException ex) {
    }
  }

  /**
   * Overwrites a regular file with random bytes, then deletes it, returning true only if the final
   * delete succeeds. A missing file or a failed permission step returns false. Directories skip
   * the overwrite and go straight to File.delete, which removes only empty ones.
   */
  public static boolean secureDelete(final File file,
      final ProgressListener progress) throws IOException {
    boolean result = false;
    if (file.exists()) {
      final File parent = file.getParentFile();
      final boolean restricted = AppImpl.bookmarks.isInternalPath(file
          .getPath());
      // File and parent must each be writable, outside the restricted paths, or made writable by
      // AppImpl.history.chmod; chmod runs only when the first two checks fail.
      if ((file.canWrite() || !restricted || AppImpl.history.chmod(
          file.getPath(), 777))
          && (parent.canWrite() || !restricted || AppImpl.history.chmod(
              parent.getPath(), 777))) {
        // Delete file content
        if (!file.isDirectory()) {
          RandomAccessFile write = null;
          try {
            final SecureRandom random = new SecureRandom();
            // Mode rws writes content and metadata synchronously to the device on every write.
            write = new RandomAccessFile(file, "rws");
            final byte[] data = new byte[16 * 1024];
            final long pos = file.length();
            // Writes whole 16 KiB blocks, so the file grows to the next multiple: 20000 bytes
            // gives writes at offsets 0 and 16384, 32768 bytes in all. An empty file gets no
            // writes.
            for (long i = 0; i < pos; i += data.length) {
              random.nextBytes(data);
              write.write(data);
            }
          } finally {
            closeQuietly(write);
          }
        }
        // Delete file
        final File to = new File(file.getParent(), System.currentTimeMillis()
            + "");
        if (file.renameTo(to)) {
          result = to.delete();
        } else {
          result = file.delete();
        }
      }
    }
    return result;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(
      final Throwable thrown) throws T {
    // Erasure makes the cast unchecked at runtime, so the checked exception propagates as it is.
    // The RuntimeException return type only lets callers write throw rethrow(e); the method never
    // returns.
    throw (T) thrown;
  }
}
