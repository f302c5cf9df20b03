/*
 * Orders enum constants alphabetically by declared name through one shared instance, as
 * ThemeKey.sortedValues uses.
 */
package com.android.mixplorer.menu;

import java.util.Comparator;

class EnumNameComparator implements Comparator<Enum<?>> {
    public static final Comparator<Enum<?>> NAME_ORDER = new EnumNameComparator();

    private EnumNameComparator() {
    }

    public int compareNames(Enum<?> e1, Enum<?> e2) {
        // Uses name(), so an overridden toString does not change the order.
        return e1.name().compareTo(e2.name());
    }

    @Override
    public int compare(Enum<?> e1, Enum<?> e2) {
        return compareNames(e1, e2);
    }
}
