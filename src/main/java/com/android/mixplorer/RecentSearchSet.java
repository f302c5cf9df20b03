package com.android.mixplorer;

import java.util.LinkedHashSet;

/**
 * Insertion-ordered set of recent search texts, oldest first.
 */
class RecentSearchSet extends LinkedHashSet {
   final BrowseController controller;

   RecentSearchSet(final BrowseController fileManager) {
      super();
      this.controller = fileManager;
   }

   // Moves the text to the end and drops the oldest entry once 20 are stored.
   public synchronized boolean addRecent(final String text) {
      // Removing first moves a repeated text to the newest position instead of keeping its old
      // place.
      super.remove(text);
      if (!isEmpty())
         if (this.size() >= 20)
            remove(iterator().next());
      return super.add(text);
   }

   /**
    * Every add goes through addRecent, so the size cap always applies; non-String arguments throw.
    */
   @Override
   public boolean add(final Object object) {
      return addRecent((String) object);
   }
}
