/*
 * Orders marks by spine position, then by millisecond offset within the item, both ascending.
 */
package app.reading;

import java.util.Comparator;

public class NavMarkComparator implements Comparator<NavMark> {
    @Override
    public int compare(NavMark mark1, NavMark mark2) {
        int cmp = Integer.compare(mark1.spinePosition, mark2.spinePosition);
        if (cmp != 0) {
            return cmp;
        }
        return Long.compare(mark1.componentMilliseconds, mark2.componentMilliseconds);
    }
}
