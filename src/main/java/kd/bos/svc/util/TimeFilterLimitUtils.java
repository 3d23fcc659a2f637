/*
 * Decides whether list filters keep the given time fields within a window of at most N months. N
 * comes from a system property and defaults to 3. check intersects the ranges of all filters that
 * touch a time field. rangeOf walks each filter's nested and/or chain, with "and" binding tighter
 * than "or", and selfRange turns one comparison into a bound using toMillis. Range keeps nullable
 * bounds for open ends.
 */
package kd.bos.svc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 查询时间范围的限制：列表按时间字段过滤时，时间范围不能超过指定的月数。
 */
public class TimeFilterLimitUtils {

    private static final Log log = LogFactory.getLog(TimeFilterLimitUtils.class);

    /**
     * 系统属性：查询时间范围最多的月数
     */
    private static final String MONTH_INTERVAL_PROPERTY = "log.query.month.interval";

    private static final int DEFAULT_MONTH_INTERVAL = 3;

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private TimeFilterLimitUtils() {
    }

    /**
     * 查询时间范围最多的月数（系统属性 log.query.month.interval，缺省 3）
     *
     * @return 月数
     */
    public static int getQueryMonthInterval() {
        try {
            // A missing property falls back to "3". Text such as "abc", or any value of 0 or less,
            // also gives 3, while " 6 " gives 6 after trimming.
            int interval = Integer.parseInt(System.getProperty(MONTH_INTERVAL_PROPERTY,
                    String.valueOf(DEFAULT_MONTH_INTERVAL)).trim());
            return interval > 0 ? interval : DEFAULT_MONTH_INTERVAL;
        } catch (NumberFormatException e) {
            return DEFAULT_MONTH_INTERVAL;
        }
    }

    /**
     * 校验过滤条件的时间范围
     * <p>
     * 只看时间字段上的条件（&gt; &gt;= &lt; &lt;= =），各过滤条件之间按“且”取交集，同一条件里以“或”相连的部分取并集。
     * 过滤条件里没有时间字段的条件时不限制；有条件但没有开始时间时范围无限，不通过；没有结束时间时以当前时间为结束时间。
     * </p>
     *
     * @param qFilters   过滤条件
     * @param timeFields 时间字段
     * @return 范围不超过 {@link #getQueryMonthInterval()} 个月为 true
     */
    public static boolean check(List<QFilter> qFilters, List<String> timeFields) {
        // With no filters or no time fields there is nothing to limit, so the check passes.
        if (qFilters == null || qFilters.isEmpty() || timeFields == null || timeFields.isEmpty()) {
            return true;
        }
        Range range = Range.unbounded();
        boolean hasTimeCondition = false;
        for (QFilter filter : qFilters) {
            // Filters with no time condition anywhere in their chain are skipped, so they neither
            // narrow nor widen the range.
            if (filter == null || !hasTimeCondition(filter, timeFields)) {
                continue;
            }
            hasTimeCondition = true;
            range = range.intersect(rangeOf(filter, timeFields));
        }
        if (!hasTimeCondition) {
            return true;
        }
        // With no lower bound the range reaches back without end. A lone "<" condition is one such
        // case, and it always fails.
        if (range.lower == null) {
            return false;
        }
        // With no upper bound, the current time ends the range. Calendar clamps the day, so a
        // lower bound on the 31st plus one month lands on the last day of a 30-day month.
        long upper = range.upper == null ? System.currentTimeMillis() : range.upper;
        Calendar limit = Calendar.getInstance();
        limit.setTimeInMillis(range.lower);
        limit.add(Calendar.MONTH, getQueryMonthInterval());
        // An upper bound exactly at the limit still passes.
        return upper <= limit.getTimeInMillis();
    }

    private static boolean hasTimeCondition(QFilter filter, List<String> timeFields) {
        // A filter counts if its own property is a time field or if any nested filter in its chain
        // is one.
        if (isTimeField(filter.getProperty(), timeFields)) {
            return true;
        }
        for (QFilter.QFilterNest nest : filter.getNests()) {
            if (hasTimeCondition(nest.getFilter(), timeFields)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 一个过滤条件（含其 and/or 串接）限定的时间范围：“且”先于“或”，同组取交集，组间取并集
     */
    private static Range rangeOf(QFilter filter, List<String> timeFields) {
        // Example for A and B or C and D: group starts as A and becomes A∩B at "and". At "or", A∩B
        // moves into union and group becomes C, which then narrows to C∩D. The final result is
        // (A∩B)∪(C∩D). Each nest's own chain is resolved recursively first.
        Range union = null;
        Range group = selfRange(filter, timeFields);
        for (QFilter.QFilterNest nest : filter.getNests()) {
            Range nestRange = rangeOf(nest.getFilter(), timeFields);
            if ("or".equalsIgnoreCase(nest.getOp())) {
                // The first "or" moves the group built so far into union; each later one widens
                // union with it.
                union = union == null ? group : union.union(group);
                group = nestRange;
            } else {
                group = group.intersect(nestRange);
            }
        }
        return union == null ? group : union.union(group);
    }

    private static Range selfRange(QFilter filter, List<String> timeFields) {
        // Conditions on other fields, and values that do not parse, give an unbounded range. That
        // is neutral under intersection but makes any union open. So "time > x or status = y" has
        // no lower bound and fails.
        if (!isTimeField(filter.getProperty(), timeFields)) {
            return Range.unbounded();
        }
        Long time = toMillis(filter.getValue());
        if (time == null) {
            return Range.unbounded();
        }
        // Strict and non-strict comparisons give the same bound. Any other operator, such as "in"
        // or "!=", leaves the range open.
        switch (filter.getCP().trim()) {
            case ">":
            case ">=":
                return new Range(time, null);
            case "<":
            case "<=":
                return new Range(null, time);
            case "=":
                // An equality is a single point, which always fits the window on its own.
                return new Range(time, time);
            default:
                return Range.unbounded();
        }
    }

    private static boolean isTimeField(String property, List<String> timeFields) {
        if (property == null) {
            return false;
        }
        for (String field : timeFields) {
            if (property.trim().equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    private static Long toMillis(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            // A number is taken as epoch milliseconds, as it stands.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            // Patterns are tried longest first. parse reads only a leading match, so trying
            // "yyyy-MM-dd" first would accept a full date-time string and drop its time.
            // Non-lenient parsing rejects values such as month 13, and all strings are read in the
            // default time zone.
            for (String pattern : DATE_PATTERNS) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                    format.setLenient(false);
                    return format.parse(((String) value).trim()).getTime();
                } catch (ParseException e) {
                    // 换下一种格式
                }
            }
            // A string that matches no pattern is logged and treated as no bound.
            log.warn("not a time value: " + value);
        }
        return null;
    }

    /**
     * 时间范围，null 表示该端无限
     */
    private static final class Range {
        private final Long lower;
        private final Long upper;

        private Range(Long lower, Long upper) {
            this.lower = lower;
            this.upper = upper;
        }

        private static Range unbounded() {
            return new Range(null, null);
        }

        /**
         * Keeps the later lower bound and the earlier upper bound, with null meaning open. A
         * result whose lower bound is above its upper bound is not marked as empty, so check
         * compares its upper bound to the limit as usual.
         */
        private Range intersect(Range other) {
            Long l = lower;
            if (l == null || (other.lower != null && other.lower > l)) {
                l = other.lower;
            }
            Long u = upper;
            if (u == null || (other.upper != null && other.upper < u)) {
                u = other.upper;
            }
            return new Range(l, u);
        }

        private Range union(Range other) {
            // An end stays open if either side is open; otherwise the widest bound wins. The gap
            // between the two ranges is included, so [1,2] and [5,6] give [1,6].
            Long l = lower == null || other.lower == null ? null : Long.valueOf(Math.min(lower, other.lower));
            Long u = upper == null || other.upper == null ? null : Long.valueOf(Math.max(upper, other.upper));
            return new Range(l, u);
        }
    }
}
