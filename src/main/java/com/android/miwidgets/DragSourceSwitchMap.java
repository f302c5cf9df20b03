package com.android.miwidgets;

// Maps DragSource constants to the indexes used by switch statements.
class DragSourceSwitchMap {
   static final int[] $SwitchMap$com$android$miwidgets$DragSource = new int[DragSource.values().length];

   static {
      // A constant missing at run time leaves its slot at 0 instead of failing class
      // initialization.
      try {
         $SwitchMap$com$android$miwidgets$DragSource[DragSource.SRC_ABOVE.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$android$miwidgets$DragSource[DragSource.SRC_BELOW.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
   }
}
