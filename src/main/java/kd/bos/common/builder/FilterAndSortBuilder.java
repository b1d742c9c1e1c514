/*
 * Provides default methods that apply one list of QFilter conditions and one order string in two
 * ways: as text wrapped around a SQL query, or in memory as a predicate and comparator over
 * JavaBeans read through their getters. The in-memory path compares every property as a string,
 * with null read as empty. Any filter or sort key that fails to read or parse is skipped instead
 * of raising an error. A separate comparator orders DynamicObject rows by the rank table in
 * MetaDataConst and then by id. The interface holds no mutable state.
 */
package kd.bos.common.builder;

import static kd.bos.common.constant.SymbolConstant.AND;
import static kd.bos.common.constant.SymbolConstant.ASC;
import static kd.bos.common.constant.SymbolConstant.BUILD_ID_DESC;
import static kd.bos.common.constant.SymbolConstant.BUILD_ORDER_BY;
import static kd.bos.common.constant.SymbolConstant.BUILD_SUB_QUERY_1;
import static kd.bos.common.constant.SymbolConstant.BUILD_SUB_QUERY_2;
import static kd.bos.common.constant.SymbolConstant.EMPTY;
import static kd.bos.common.constant.SymbolConstant.LIKE;
import static kd.bos.common.constant.SymbolConstant.NOT_EQUALS;

import java.beans.PropertyDescriptor;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.common.constant.MetaDataConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 *query filter and sort package
 **/
public interface FilterAndSortBuilder {

    static final Log logger = LogFactory.getLog(FilterAndSortBuilder.class);

    /**
     * sqlFilterAndSortPackage
     */
    default String sqlFilterAndSortPackage(String sql, List<QFilter> qFilters, String orderBys) {
        // The query becomes a derived table aliased A, and "WHERE 1 = 1" lets every filter be
        // added with a leading "AND ". Example: sql "select x from t" with one filter f gives "
        // SELECT * FROM ( select x from t ) A WHERE 1 = 1 AND f", each filter written in its
        // string form.
        StringBuilder builder = new StringBuilder(BUILD_SUB_QUERY_1);
        builder.append(sql);
        builder.append(BUILD_SUB_QUERY_2);
        if (qFilters != null && qFilters.size() > 0) {
            for (QFilter qFilter : qFilters) {
                builder.append(AND).append(qFilter);
            }
        }
        // Null becomes empty and every exact, case-sensitive "ID DESC" is removed. "ID DESC" alone
        // leaves nothing and adds no ORDER BY, while "name ASC" is kept.
        orderBys = orderBys != null ? orderBys.replace(BUILD_ID_DESC, EMPTY) : EMPTY;
        if (StringUtils.isNotBlank(orderBys)) {
            builder.append(BUILD_ORDER_BY).append(orderBys);
        }

        return builder.toString();
    }

    /**
     * filterPackage
     */
    default <T> Predicate<T> cacheFilterPackage(List<QFilter> filters, Class<T> beanType) {
        // Starts at true and ANDs in each filter in list order, so an empty list lets every object
        // pass; filters must not be null.
        return obj -> {
            Boolean predicate = true;
            for (int i = 0; i < filters.size(); i++) {
                predicate = isPredicate(filters, beanType, obj, predicate, i);
            }
            return predicate;
        };
    }

    /**
     * match qfilter
     */
    default <T> boolean isPredicate(List<QFilter> filters, Class<T> beanType, T obj, boolean predicate, int i) {
        // Any exception here returns the incoming predicate unchanged, so a filter that cannot be
        // read acts as a pass. This covers an unknown property, a null filter value or a failing
        // getter.
        try {
            QFilter filter = filters.get(i);
            String value = filter.getValue().toString();
            // The property needs JavaBeans getter and setter names on beanType, or construction
            // throws and the filter is skipped.
            PropertyDescriptor pd = new PropertyDescriptor(filter.getProperty(), beanType);
            // A null property becomes "", so "is null" below also matches empty strings.
            String propertyValue = Optional.ofNullable(pd.getReadMethod().invoke(obj)).orElseGet(() -> EMPTY).toString();
            // Operators not listed reach the default branch and leave the predicate as it was.
            switch (filter.getCP()) {
                case "=":
                    predicate = predicate && propertyValue.equals(value);
                    break;
                case (NOT_EQUALS):
                    predicate = predicate && !propertyValue.equals(value);
                    break;
                case "is null":
                    predicate = predicate && StringUtils.isBlank(propertyValue);
                    break;
                case "is not null":
                    predicate = predicate && StringUtils.isNotBlank(propertyValue);
                    break;
                case "ftlike":
                    // "%abc%" keeps values containing "abc", "%abc" those ending with it and
                    // "abc%" those starting with it. A value with no % changes nothing. A lone "%"
                    // throws on substring and is skipped.
                    if (value.startsWith(LIKE) && value.endsWith(LIKE)) {
                        predicate = predicate && propertyValue.contains(value.substring(1, value.length() - 1));
                        break;
                    }
                    if (value.startsWith(LIKE)) {
                        predicate = predicate && propertyValue.endsWith(value.substring(1));
                        break;
                    }

                    if (value.endsWith(LIKE)) {
                        predicate = predicate && propertyValue.startsWith(value.substring(0, value.length() - 1));
                        break;
                    }
                    break;
                case "not like":
                    // Drops the first and last character whatever they are, so "%ab%" excludes
                    // values containing "ab".
                    predicate = predicate && !propertyValue.contains(value.substring(1, value.length() - 1));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // ignore the qfilter which can't parse
        }
        return predicate;
    }

    /**
     * sortPackage
     */
    default <T> Comparator<T> cacheSortPackage(String orderBys, Class<T> beanType) {
        // When orderBys is blank every pair compares as 0, so a stable sort keeps input order.
        Comparator comparator = (o1, o2) -> 0;
        if (StringUtils.isBlank(orderBys)) {
            return comparator;
        }
        comparator = (obj1, obj2) -> {
            int i = 0;
            try {
                // Only the first comma-separated key is used, and it is re-split on every
                // comparison. In "name ASC, id DESC", "name" is the property and "ASC" the
                // direction. With no direction token the index fails and the result is 0.
                String[] split = orderBys.split(",");
                if (split.length == 0) {
                    return i;
                }
                String[] orderSort = split[0].split(" ");
                PropertyDescriptor pd = new PropertyDescriptor(orderSort[0], beanType);
                String o1value = Optional.ofNullable(pd.getReadMethod().invoke(obj1)).orElseGet(() -> EMPTY).toString();
                String o2value = Optional.ofNullable(pd.getReadMethod().invoke(obj2)).orElseGet(() -> EMPTY).toString();
                // Any direction other than ASC, ignoring case, reverses. Values compare as
                // strings, so "10" sorts before "9".
                i = orderSort[1].equalsIgnoreCase(ASC) ? o1value.compareTo(o2value)
                    : -o1value.compareTo(o2value);
            } catch (Exception e) {
                // ignore sort parse error
            }
            return i;
        };
        return comparator;
    }

    /**
     * Sort by status isDesc;
     * isDesc = true : 3 -> 4 -> 1 -> 0 -> 2
     * else: 2 -> 0 -> 1 -> 4 -> 3
     */
    default Comparator<DynamicObject> compStatusComparator(boolean isDesc) {
        // Ranks come from STATUS_ORDER_MAP via "wordstatus". With isDesc the ranks ascend, so
        // statuses 3,4,1,0,2 map to ranks 2,4,6,8,10. Otherwise the order is reversed.
        return (twce1, twce2) -> {
            int statusOrder1 = MetaDataConst.STATUS_ORDER_MAP.get(twce1.getString("wordstatus"));
            int statusOrder2 = MetaDataConst.STATUS_ORDER_MAP.get(twce2.getString("wordstatus"));
            if (statusOrder1 == statusOrder2) {
                String id1 = twce1.getString("id");
                String id2 = twce2.getString("id");
                // Equal ranks fall back to id as a string: ascending when isDesc, descending
                // otherwise.
                return isDesc ? id1.compareTo(id2) : id2.compareTo(id1);
            } else {
                return isDesc ? statusOrder1 - statusOrder2 : statusOrder2 - statusOrder1;
            }
        };
    }

}
