// Stand-in for the platform's import log: messages per row, and the rows marked failed, kept so they
// can be read back.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();
    private final Set<Integer> failed = new TreeSet<>();
    private int last;

    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /** Logs a message for the row; fail() then marks that row failed. */
    public ImportLogger log(int index, String message) {
        logs.computeIfAbsent(index, k -> new ArrayList<>()).add(message);
        last = index;
        return this;
    }

    public ImportLogger logAll(int index, List<ImportLog> list) {
        list.forEach(l -> log(index, l.getMessage()));
        last = index;
        return this;
    }

    public ImportLogger fail() {
        failed.add(last);
        return this;
    }

    /** The messages logged, per row index. */
    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public Set<Integer> getFailed() {
        return failed;
    }
}
