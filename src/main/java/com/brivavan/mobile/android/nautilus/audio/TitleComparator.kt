package com.brivavan.mobile.android.nautilus.audio

import com.brivavan.mobile.android.nautilus.data.TitleMetadata

// Sorts titles in descending order by access date
class TitleComparator : Comparator<TitleMetadata> {
    override fun compare(left: TitleMetadata, right: TitleMetadata): Int {
        // Right is compared to left to reverse natural order, so newest dates come first.
        return compareValues(right.accessDate, left.accessDate)
    }
}
