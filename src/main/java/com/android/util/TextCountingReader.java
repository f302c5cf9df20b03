package com.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that counts characters, words, letters, spaces and lines as they are read. readLine and
 * skip are disabled so that all reading goes through the counting read methods.
 */
public class TextCountingReader extends BufferedReader {
  private boolean keepTabs;

  public TextCountingReader(final Reader reader, final int buffer,
      final String charset) {
    super(reader, buffer);
  }

  private long totalChars;

  /** True if the last character returned was a letter or digit */
  private boolean inWord;
  /** Number of words based on alphanumeric to non-alphanumeric transition */
  private int wordCount;
  private int letterCount; // Total alphanumeric characters returned.
  /** The number of space characters returned right after a word */
  private int spaceCount;
  private int lineCount; // Corresponds to number of \n and \r
  /** If there was a pending \r last character return by read() */
  private boolean pendingCr; // true if pending \r
  private int markedLineCount; // lineCount at time of mark
  /** pendingCR at time of mark */
  private boolean markedPendingCr;
  private char[] skipBuffer = null;

  private char normalizeChar(final char in) {
    // This returns the character unchanged in both branches.
    return (keepTabs && in == '\t') ? ('\t') : (in);
  }

  public long getCharCount() {
    return totalChars;
  }

  /**
   * Skips in chunks of size until the next chunk would reach line, end of stream is hit, or the
   * skipped total plus one chunk would reach totalChars, so that line starts within the next size
   * characters. Returns the number of characters skipped.
   */
  public long skipToLine(final int line, final long totalChars, final int size)
      throws IOException {
    int count = 0;
    long total = 0;
    while ((count = getLineCount()) < line) {
      mark(size);
      final long skipped = skipChars(size, size);
      if (skipped == -1) {
        break; // EOF
      }
      if (getLineCount() >= line) {
        reset(); // this chunk holds the line: read it from its start
        break;
      }
      total += skipped;
      if (total + size >= totalChars) {
        break;
      }
    }
    return total;
  }

  /**
   * Skips through read so that the counters stay current. Returns the number actually skipped,
   * which is smaller than count at end of stream.
   */
  public long skipChars(final long count, final int size) throws IOException {
    if (count < 0) {
      throw new IllegalArgumentException("skip() value is negative");
    }
    final int bufferSize = (int) Math.min(count, size);
    synchronized (lock) {
      if (skipBuffer == null || skipBuffer.length < bufferSize) {
        skipBuffer = new char[bufferSize];
      }
      long charsLeftToSkip = count;
      while (charsLeftToSkip > 0L) {
        final int charsSkipped = read(
            skipBuffer,
            0,
            (int) Math.min(charsLeftToSkip, bufferSize));
        if (charsSkipped == -1) {
          break; // EOF
        }
        charsLeftToSkip -= charsSkipped;
      }
      return (count - charsLeftToSkip);
    }
  }

  public int getWordCount() {
    return wordCount;
  }

  public int getLetterCount() {
    return letterCount;
  }

  public int getLineCount() {
    return lineCount;
  }

  public int getSpaceCount() {
    return spaceCount;
  }

  @Override
  public void mark(final int readLimit) throws IOException {
    // The line state is saved together with the mark so that reset can restore the counts to match
    // the rewound position.
    synchronized (lock) {
      super.mark(readLimit);
      markedLineCount = lineCount;
      markedPendingCr = pendingCr;
    }
  }

  @Override
  public int read() throws IOException {
    synchronized (lock) {
      int ret = super.read();
      totalChars++;
      ret = normalizeChar((char) ret);
      final boolean isLetterOrDigit = Character.isLetterOrDigit((char) ret);
      if (isLetterOrDigit) {
        letterCount++;
      } else if (inWord) {
        wordCount++;
        if ((char) ret == ' ') {
          spaceCount++;
        }
      }
      inWord = isLetterOrDigit;
      // A \n that follows a \r is replaced by the next character, so CRLF is reported as a single
      // line break.
      if (pendingCr) {
        if (ret == '\n') {
          final int n = super.read();
          ret = normalizeChar((char) n);
        }
        pendingCr = false;
      }
      switch (ret) {
        case '\r':
          // Falls through on purpose: \r counts as a line and is returned as \n.
          pendingCr = true;
        case '\n':
          lineCount++;
          ret = '\n';

      }
      return ret;
    }
  }

  @Override
  public int read(final char[] buffer, final int offset, final int length)
      throws IOException {
    synchronized (lock) {
      final int nread = super.read(buffer, offset, length);
      for (int i = offset; i < offset + nread; i++) {
        totalChars++;
        char ip = buffer[i];
        ip = normalizeChar(ip);
        final boolean computeIsLetterOrDigit = Character.isLetterOrDigit(ip);
        if (computeIsLetterOrDigit) {
          letterCount++;
        } else if (inWord) {
          wordCount++;
          if (ip == ' ') {
            spaceCount++;
          }
        }
        inWord = computeIsLetterOrDigit;
        // The \n of a CRLF pair stays in the buffer but is not counted as a second line.
        if (pendingCr) {
          pendingCr = false;
          if (ip == '\n') { // delete/swallow it
            continue;
          }
        }
        switch (ip) {
          case '\r':
            pendingCr = true;
          case '\n':
            // Fall through
            lineCount++;
        }
      }
      return nread;
    }
  }

  @Override
  public String readLine() throws IOException {
    throw new IOException();
  }

  @Override
  public void reset() throws IOException {
    synchronized (lock) {
      super.reset();
      lineCount = markedLineCount;
      pendingCr = markedPendingCr;
    }
  }

  @Override
  public long skip(final long charCount) throws IOException {
    throw new IOException("not supported!!!");
  }
}
