/*
 * Stand-in for the Kingdee Cosmic platform: the log of an import: messages per row, and the rows that failed.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final Set<Integer> failedRows = new LinkedHashSet<>();
    private Integer lastRow;

    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        lastRow = rowIndex;
        return this;
    }

    /**
     * Marks the row logged last as failed.
     */
    public ImportLogger fail() {
        if (lastRow != null) {
            failedRows.add(lastRow);
        }
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public Set<Integer> getFailedRows() {
        return failedRows;
    }
}
