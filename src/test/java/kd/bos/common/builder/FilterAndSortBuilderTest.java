/*
 * Checks three parts of a FilterAndSortBuilder: wrapping a SQL text in an outer select with
 * QFilter conditions and an order by appended, filtering and sorting TermWordCompEntity objects in
 * memory with a predicate and a comparator it builds from QFilters and order strings, and ordering
 * DynamicObject rows by word status. The in-memory checks all run over one fixed array of three
 * texts and read back only their statuses, so each expected string lists the statuses of the
 * passing or sorted texts in order.
 */
package kd.bos.common.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TermWordCompEntity;
import kd.bos.orm.query.QFilter;

/**
 * jobs.md 33: FilterAndSortBuilder (SQL wrap, cache filter and sort, status order) and FilterConditionBuilder.
 */
class FilterAndSortBuilderTest {

    /**
     * Every wrapped query starts with this prefix; the WHERE 1 = 1 lets each condition follow
     * directly as an AND clause.
     */
    private static final String WRAPPED = " SELECT * FROM ( SELECT fid FROM t ) A WHERE 1 = 1 ";

    /**
     * The builder's instance methods are reached through an empty anonymous subclass.
     */
    private final FilterAndSortBuilder builder = new FilterAndSortBuilder() {
    };

    /**
     * Builds one in-memory text with only its original name, new name and status set.
     */
    private static TermWordCompEntity text(String wordcomp, String wordcompcust, String wordstatus) {
        TermWordCompEntity text = new TermWordCompEntity();
        text.setWordcomp(wordcomp);
        text.setWordcompcust(wordcompcust);
        text.setWordstatus(wordstatus);
        return text;
    }

    // texts in status 1, 0 and 3
    private static final TermWordCompEntity[] TEXTS = {text("客户名称", "顾客名称", "1"), text("供应商", null, "0"), text("编码客户", "", "3")};

    // the statuses of the texts the filters let through
    private String matching(QFilter... filters) {
        // The filter list becomes one predicate; for example wordstatus <> 1 lets the texts with
        // status 0 and 3 through, giving "03".
        return Stream.of(TEXTS).filter(builder.cacheFilterPackage(List.of(filters), TermWordCompEntity.class))
                .map(TermWordCompEntity::getWordstatus).collect(Collectors.joining());
    }

    /**
     * An order string such as "wordstatus desc,wordcomp asc" becomes a comparator; with statuses
     * 1, 0, 3 that gives "310".
     */
    private String sorted(String orderBys) {
        return Stream.of(TEXTS).sorted(builder.cacheSortPackage(orderBys, TermWordCompEntity.class))
                .map(TermWordCompEntity::getWordstatus).collect(Collectors.joining());
    }

    @Test
    void sqlIsWrappedWithFiltersAndOrderWithoutIdDesc() {
        // Values of an in filter are written inline as quoted literals, and the ORDER BY follows
        // the conditions.
        assertEquals(WRAPPED + "AND fappid in ('a1','a2') ORDER BY fwordcomp ASC",
                builder.sqlFilterAndSortPackage("SELECT fid FROM t", List.of(new QFilter("fappid", "in", List.of("a1", "a2"))), "fwordcomp ASC"));
        // A null filter list adds no condition and an "ID DESC" order adds no ORDER BY, so only
        // the wrapper is left.
        assertEquals(WRAPPED, builder.sqlFilterAndSortPackage("SELECT fid FROM t", null, "ID DESC"));
        assertEquals(WRAPPED, builder.sqlFilterAndSortPackage("SELECT fid FROM t", List.of(), null));
        // A size of 3 gives three comma-joined placeholders.
        assertEquals(" AND c.fid IN (?,?,?)", FilterConditionBuilder.in("c.fid", 3));
    }

    @Test
    void cacheFilterMatchesEachComparisonAndSortOrders() {
        assertEquals("1", matching(new QFilter("wordstatus", "=", "1")));
        assertEquals("03", matching(new QFilter("wordstatus", "<>", "1")));
        // "is null" matches both the null new name (status 0) and the empty one (status 3).
        assertEquals("03", matching(new QFilter("wordcompcust", "is null", "")));
        assertEquals("1", matching(new QFilter("wordcompcust", "is not null", "")));
        // "%...%" matches anywhere, "客户%" only at the start (status 1 text) and "%客户" only at the
        // end (status 3 text).
        assertEquals("13", matching(new QFilter("wordcomp", "ftlike", "%客户%")));
        assertEquals("1", matching(new QFilter("wordcomp", "ftlike", "客户%")));
        assertEquals("3", matching(new QFilter("wordcomp", "ftlike", "%客户")));
        assertEquals("0", matching(new QFilter("wordcomp", "not like", "%客户%")));
        // every filter must match; one on an unknown property is ignored
        assertEquals("3", matching(new QFilter("wordcomp", "ftlike", "%客户%"), new QFilter("wordstatus", "<>", "1"), new QFilter("nosuch", "=", "x")));

        assertEquals("013", sorted("wordstatus asc"));
        assertEquals("310", sorted("wordstatus desc,wordcomp asc"));
        // An empty order string leaves the array order 1, 0, 3.
        assertEquals("103", sorted(""));
    }

    @Test
    void compStatusComparatorOrdersReplacedFirstAndReverses() {
        List<DynamicObject> rows = new ArrayList<>();
        // Each token is "status:id"; two rows share status 1 so the id decides their order.
        for (String statusAndId : "2:1 0:2 1:30 4:4 3:5 1:20".split(" ")) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("cts_termwordcomp"));
            row.set("wordstatus", statusAndId.split(":")[0]);
            row.set("id", Long.parseLong(statusAndId.split(":")[1]));
            rows.add(row);
        }
        for (boolean isDesc : new boolean[]{true, false}) {
            rows.sort(builder.compStatusComparator(isDesc));
            // Ascending ranks status 2, then 0, 1, 4, 3, with equal statuses by id descending (30
            // before 20); isDesc reverses the whole order, ids included.
            assertEquals(isDesc ? "3:5 4:4 1:20 1:30 0:2 2:1" : "2:1 0:2 1:30 1:20 4:4 3:5",
                    rows.stream().map(r -> r.getString("wordstatus") + ":" + r.getLong("id")).collect(Collectors.joining(" ")));
        }
    }
}
