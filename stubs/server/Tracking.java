package server;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the server's tracking store, the "submit-tracking-data-2" endpoint that
 * ReaderUtils.syncTrackingData posts to: it keeps what each user sends per publication (task
 * progress, self-evaluation ratings, quiz performance, synced texts, notes, the favourite flag),
 * merges it (a task stays done, the newest rating, text and note win, the best score ratio per
 * quiz wins as RecordAttempt keeps it, new notes get server ids) and answers with its sync numbers
 * and the records the device lacks: those changed since the sync number the device sent, and those
 * whose sent value lost the merge.
 */
public class Tracking {

    /** One stored record: its JSON as the device reads it back, the sync number of its last change. */
    public static class Entry {
        public JSONObject value;
        public Long timestamp;
        public int changed;
    }

    /** What one user has stored for one publication. */
    public static class Store {
        public int syncNum;
        public final Map<String, Entry> progress = new LinkedHashMap<>();
        public final Map<String, Entry> selfEvaluation = new LinkedHashMap<>();
        public final Map<String, Entry> performance = new LinkedHashMap<>();
        /** Attempts per quiz, summed over every upload. */
        public final Map<String, Integer> attempts = new LinkedHashMap<>();
        public final Map<String, Entry> texts = new LinkedHashMap<>();
        /** Notes by server id. */
        public final Map<String, Entry> notes = new LinkedHashMap<>();
        public boolean favourite;
    }

    private final StandInServer server;
    /** Stores by user name, then publication code. */
    public final Map<String, Map<String, Store>> stores = new ConcurrentHashMap<>();
    /** Note ids are unique over the whole server, as the device's notes table requires. */
    private final AtomicInteger lastNoteId = new AtomicInteger();

    Tracking(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.mobapi("submit-tracking-data-2", this::submit);
    }

    public Store of(StandInServer.User user, String code) {
        return stores.computeIfAbsent(user.name, name -> new ConcurrentHashMap<>()).computeIfAbsent(code, c -> new Store());
    }

    private StandInServer.Reply submit(StandInServer.Request request) throws Exception {
        StandInServer.User user = request.user(server);
        if (user == null) {
            return StandInServer.Reply.text("ERROR: unknown token");
        }
        String code = request.form.get("publication_code");
        Publications.Access access = server.publications.accessOf(user, code);
        if (access == null || !"assigned".equals(access.status)) {
            return StandInServer.Reply.text("ERROR: no access to " + code);
        }
        Store store = of(user, code);
        synchronized (store) {
            Map<String, String> form = request.form;
            boolean wasComplete = isComplete(store, code);
            JSONObject reply = new JSONObject();

            // Progress: a task once done stays done.
            Set<String> accepted = new HashSet<>();
            Set<String> lost = new HashSet<>();
            for (JSONObject sent : array(form.get("progress"))) {
                String id = sent.getString("task_id");
                Entry entry = store.progress.get(id);
                boolean done = sent.getBoolean("is_completed");
                if (entry == null || done && !entry.value.getBoolean("is_completed")) {
                    put(store, store.progress, id, new JSONObject().put("task_id", id).put("is_completed", done), null);
                    accepted.add(id);
                } else if (done != entry.value.getBoolean("is_completed")) {
                    lost.add(id);
                }
            }
            answer(reply, "progress_sync_num", "progress", store, store.progress, form, accepted, lost);

            // Self-evaluation: the newest rating of each statement.
            accepted.clear();
            lost.clear();
            for (JSONObject sent : array(form.get("self_evaluation"))) {
                String id = sent.getString("chapter_id") + "/" + sent.getInt("statement_number");
                JSONObject value = new JSONObject().put("chapter_id", sent.getString("chapter_id"))
                        .put("statement_number", sent.getInt("statement_number")).put("rating", sent.getInt("rating"));
                merge(store, store.selfEvaluation, id, value, timestamp(sent), accepted, lost);
            }
            answer(reply, "self_evaluation_sync_num", "self_evaluation", store, store.selfEvaluation, form, accepted, lost);

            // Performance: attempts add up; the score with the better ratio stays.
            accepted.clear();
            lost.clear();
            for (JSONObject sent : array(form.get("performance"))) {
                String id = sent.getString("quiz_id");
                store.attempts.merge(id, sent.optInt("attempts"), Integer::sum);
                if (!sent.has("score")) {
                    continue;
                }
                Entry entry = store.performance.get(id);
                int score = sent.getInt("score");
                int max = sent.getInt("max_score");
                if (entry == null || entry.value.getInt("max_score") == 0
                        || (double) entry.value.getInt("score") / entry.value.getInt("max_score") < (double) score / max) {
                    put(store, store.performance, id, new JSONObject().put("quiz_id", id).put("score", score).put("max_score", max), timestamp(sent));
                    accepted.add(id);
                } else if (entry.value.getInt("score") * max != score * entry.value.getInt("max_score")) {
                    lost.add(id);
                }
            }
            answer(reply, "performance_sync_num", "performance", store, store.performance, form, accepted, lost);

            // Synced texts, sent only by a device that keeps them in its database: the newest wins.
            if (form.containsKey("text_sync_num")) {
                accepted.clear();
                lost.clear();
                for (JSONObject sent : array(form.get("synced_texts"))) {
                    String key = sent.getString("key");
                    merge(store, store.texts, key, new JSONObject().put("key", key).put("value", sent.opt("value")), timestamp(sent), accepted, lost);
                }
                answer(reply, "text_sync_num", "synced_texts", store, store.texts, form, accepted, lost);
            }

            // Notes: new ones get a server id; the newest edit of a known one wins.
            accepted.clear();
            lost.clear();
            JSONArray noteIds = new JSONArray();
            for (JSONObject sent : array(form.get("notes"))) {
                String id = sent.isNull("server_id") ? null : String.valueOf(sent.getInt("server_id"));
                if (id == null) {
                    id = String.valueOf(lastNoteId.incrementAndGet());
                    noteIds.put(new JSONObject().put("client_id", sent.getInt("client_id")).put("server_id", Integer.parseInt(id)));
                }
                JSONObject value = new JSONObject().put("server_id", Integer.parseInt(id))
                        .put("content", sent.opt("content")).put("page_id", sent.getString("page_id"));
                merge(store, store.notes, id, value, timestamp(sent), accepted, lost);
            }
            answer(reply, "note_sync_num", "notes", store, store.notes, form, accepted, lost);
            reply.put("note_ids", noteIds);

            // The favourite flag: the device's own choice is kept; a synced device takes the server's.
            if (form.containsKey("favourite_sync") && !"synced".equals(form.get("favourite_sync"))) {
                store.favourite = Boolean.parseBoolean(form.get("is_favourite"));
            }
            reply.put("is_favourite", store.favourite);
            access.favourite = store.favourite;

            String completeness = store.progress.isEmpty() ? "no-data" : isComplete(store, code)
                    ? (wasComplete ? "already-complete" : "newly-complete") : "incomplete";
            reply.put("completeness", completeness);
            access.completeness = completeness.endsWith("-complete") ? "complete" : completeness;
            return StandInServer.Reply.json(reply);
        }
    }

    /** Keeps the sent value if it is at least as new as the stored one, else notes that it lost. */
    private static void merge(Store store, Map<String, Entry> records, String id, JSONObject value, Long timestamp,
                              Set<String> accepted, Set<String> lost) throws Exception {
        Entry entry = records.get(id);
        if (entry == null || timestamp != null && (entry.timestamp == null || timestamp >= entry.timestamp)) {
            if (entry == null || !entry.value.toString().equals(value.toString())) {
                put(store, records, id, value, timestamp);
            }
            accepted.add(id);
        } else if (!entry.value.toString().equals(value.toString())) {
            lost.add(id);
        }
    }

    private static void put(Store store, Map<String, Entry> records, String id, JSONObject value, Long timestamp) {
        Entry entry = new Entry();
        entry.value = value;
        entry.timestamp = timestamp;
        entry.changed = ++store.syncNum;
        records.put(id, entry);
    }

    /** Puts the store's sync number and the records changed after the device's number or lost in the merge. */
    private static void answer(JSONObject reply, String syncNumName, String name, Store store, Map<String, Entry> records,
                               Map<String, String> form, Set<String> accepted, Set<String> lost) throws Exception {
        int since = Integer.parseInt(form.getOrDefault(syncNumName, "0"));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Entry> record : records.entrySet()) {
            if (lost.contains(record.getKey()) || record.getValue().changed > since && !accepted.contains(record.getKey())) {
                list.put(record.getValue().value);
            }
        }
        reply.put(syncNumName, store.syncNum);
        reply.put(name, list);
    }

    private boolean isComplete(Store store, String code) throws Exception {
        Publications.Publication publication = server.publications.byCode.get(code);
        NodeList tasks = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(publication.folder, "manifest.xml")).getElementsByTagName("task");
        for (int i = 0; i < tasks.getLength(); i++) {
            Entry entry = store.progress.get(((Element) tasks.item(i)).getAttribute("task-id"));
            if (entry == null || !entry.value.getBoolean("is_completed")) {
                return false;
            }
        }
        return tasks.getLength() > 0;
    }

    private static Long timestamp(JSONObject sent) throws Exception {
        return sent.isNull("timestamp") ? null : sent.getLong("timestamp");
    }

    private static Iterable<JSONObject> array(String json) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        if (json != null) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }
}
