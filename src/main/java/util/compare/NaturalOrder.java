/*
 * Static comparison entry points that forward to ComparisonSupport: one compares two values, the
 * other returns a natural-order comparator.
 */
package util.compare;

import java.util.Comparator;

/**
 * Static comparison helpers.
 */
public final class NaturalOrder extends BaseUtils {
    public static <T extends Comparable<?>> int compare(T o1, T o2) {
        return ComparisonSupport.compareValues(o1, o2);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return ComparisonSupport.naturalComparator();
    }
}
