/*
 * Turns a stored sort string into the SortItem list that orders events, labelling each item
 * through sortNameProvider, which must be a SortCriteriaLabels or the casts throw. The format is
 * tokens joined by "|", each "criteria:DIRECTION"; a null string yields the four defaults, and
 * every parsed list ends up containing the duration criterion 3.
 */
package app.calendar.data

import app.calendar.EventSource
import app.sort.BillingService
import app.sort.SortDirection
import app.sort.SortItem
import app.ui.sort.SortCriteriaLabels

class SortOptionsParser(
    private val sortNameProvider: BillingService,
    sharedPreferences: EventSource
) {
    /**
     * 将字符串解析为 SortItem 列表
     */
    fun parseSortOptions(str: String?): List<SortItem> {
        val value = str ?: return defaultSortOptions()

        val result = mutableListOf<SortItem>()

        // Tokens without exactly one ":" or with an unknown direction are dropped, and a
        // non-numeric criteria makes toInt throw. Example: "0:ASCENDING|2:DESCENDING" gives start
        // ascending, then title descending, then duration descending appended.
        value.split("|").forEach { token ->
            val parts = token.split(":")

            if (parts.size == 2) {
                val criteria = parts[0].toInt()
                val direction = when (parts[1]) {
                    "ASCENDING" -> SortDirection.ASCENDING
                    "DESCENDING" -> SortDirection.DESCENDING
                    else -> null
                }
                if (direction != null) {
                    val nameVO: String = (sortNameProvider as SortCriteriaLabels).getLabel(criteria)
                    val optionsVO = SortItem(criteria, nameVO, direction)
                    result.add(optionsVO)
                }
            }
        }

        // 缺少时长排序（3）时补上降序的时长排序
        return result.toMutableList().apply {
            // An empty string parses to no items, so the result is duration descending alone.
            if (none { it.criteria == 3 }) {
                val label: String = (sortNameProvider as SortCriteriaLabels).getLabel(3)
                add(SortItem(3, label, SortDirection.DESCENDING))
            }
        }
    }

    /**
     * 获取默认排序选项
     */
    fun defaultSortOptions() =
        mutableListOf(
            SortItem(
                0,
                (sortNameProvider as SortCriteriaLabels).getLabel(0),
                SortDirection.ASCENDING
            ),
            SortItem(
                1,
                (sortNameProvider as SortCriteriaLabels).getLabel(1),
                SortDirection.DESCENDING
            ),
            SortItem(
                2,
                (sortNameProvider as SortCriteriaLabels).getLabel(2),
                SortDirection.ASCENDING
            ),
            SortItem(
                3,
                (sortNameProvider as SortCriteriaLabels).getLabel(3),
                SortDirection.DESCENDING
            ),
        )
}
