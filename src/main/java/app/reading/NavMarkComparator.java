package app.reading;

import java.util.Comparator;

public class NavMarkComparator implements Comparator<NavMark> {
    @Override
    public int compare(NavMark mark1, NavMark mark2) {
        // Marks are ordered by spine position, then by offset within that component. Equal in both
        // compares as 0.
        int cmp = Integer.valueOf(mark1.spinePosition).compareTo(Integer.valueOf(mark2.spinePosition));
        if (cmp != 0) {
            return cmp;
        }
        return Long.valueOf(mark1.componentMilliseconds).compareTo(Long.valueOf(mark2.componentMilliseconds));
    }
}
