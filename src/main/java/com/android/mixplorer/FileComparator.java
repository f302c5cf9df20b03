/*
 * Orders FileItem entries for listings by a SortMode that starts from the saved setting and can be
 * replaced with setSortOrder. When the mode's enabled flag is set, a directory sorts before a
 * file; otherwise, and between entries of the same kind, the mode picks name, size, type or date.
 * Strings are compared with an English alphanumeric collator, and name or label breaks ties.
 */
package com.android.mixplorer;

import java.util.Comparator;
import java.util.Locale;

import com.android.mixplorer.options.AlphanumComparator;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.SortMode;

public class FileComparator implements Comparator
{
  /**
   * Read once when the comparator is built; later changes to the saved setting do not reach an
   * existing instance.
   */
  private SortMode sortOrder = AppImpl.appSettings.getSortOrder();
  private AlphanumComparator collator = AlphanumComparator.forLocale(Locale.ENGLISH);

  /**
   * Reduces a long difference to -1, 0 or 1; casting the difference to int instead would cut off
   * high bits, so a gap of 5,000,000,000 bytes could come out with the wrong sign.
   */
  private int signum(long value)
  {
    if (value > 0)
      return 1;
    else if (value < 0)
      return -1;
    else
      return 0;
  }

  public int compareItems(FileItem left, FileItem right)
  {
    int result = 0;
    // With enabled set, a directory against a file returns -1 before any size or name is looked
    // at, whatever the mode.
    if (left.isDirectory() != right.isDirectory() && sortOrder.enabled)
    {
      if (left.isDirectory())
        result = -1;
      else
        result = 1;
    }
    else
      switch (sortOrder)
      {
        case NAME_ASC:
        case NAME_DESC:
        {
          // Names are lowercased first, so case never affects the order.
          String leftCptn = left.getFileName().toLowerCase();
          String rightCptn = right.getFileName().toLowerCase();
          if (sortOrder == SortMode.NAME_ASC)
            result = collator.compareStrings(leftCptn, rightCptn);
          else
            result = collator.compareStrings(rightCptn, leftCptn);
          break;
        }
        case SIZE_ASC:
        case SIZE_DESC:
        {
          long leftValue = left.getSize();
          long rightValue = right.getSize();
          if (sortOrder == SortMode.SIZE_ASC)
            result = signum(leftValue - rightValue);
          else
            result = signum(rightValue - leftValue);
          // Equal sizes fall back to ascending name order even in SIZE_DESC: two 10-byte files
          // a.txt and B.txt compare as a.txt against b.txt, so a.txt comes first.
          if (result == 0)
            result = collator.compareStrings(left.getFileName().toLowerCase(),
                    right.getFileName().toLowerCase());
          break;
        }
        case TYPE_ASC:
        case TYPE_DESC:
        {
          String leftValue = left.typeName;
          String rightValue = right.typeName;
          if (sortOrder == SortMode.TYPE_ASC)
            result = collator.compareStrings(leftValue, rightValue);
          else
            result = collator.compareStrings(rightValue, leftValue);
          // Equal extensions are ordered by the lowercased label from FileUtils rather than by
          // file name.
          if (result == 0)
            result = collator.compareStrings(FileUtils.getLabel(left).toLowerCase(),
                    FileUtils.getLabel(right).toLowerCase());
          break;
        }
        case DATE_ASC:
        case DATE_DESC:
        {
          long leftValue = left.getModifiedTime();
          long rightValue = right.getModifiedTime();
          if (sortOrder == SortMode.DATE_ASC)
            result = signum(rightValue - leftValue);
          else
            result = signum(leftValue - rightValue);
          if (result == 0)
            result = collator.compareStrings(left.getFileName().toLowerCase(),
                    right.getFileName().toLowerCase());
          break;
        }
        // Any mode not listed returns 0, leaving entries of the same kind unordered.
        default:
          break;
      }
    return result;
  }

  public SortMode getSortOrder()
  {
    return sortOrder;
  }

  public void setSortOrder(SortMode order)
  {
    sortOrder = order;
  }

  /**
   * Casts both arguments, so anything that is not a FileItem throws ClassCastException.
   */
  @Override
  public int compare(Object lhs, Object rhs)
  {
    return compareItems((FileItem) lhs, (FileItem) rhs);
  }

}
