/*
 * Records a depth string for each child–parent id pair in two indexes, one keyed by child id and
 * one keyed by parent id. addRelation and removeRelation update both indexes while holding the
 * graph's own monitor. Lookups return the stored inner RelationMap for an id, or null when that id
 * has no pairs. toJSONString writes both indexes as JSON maps through toMap. fromJSONString reads
 * only the child-keyed index, in either the form fastjson reads directly or the map form, and then
 * derives the parent-keyed index from it so the two match.
 */
package com.beltatra.model;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RelationGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Child id mapped to a RelationMap of that child's parent ids and their depths.
     */
    private LongSparseArray<RelationMap> childRelation;
    /**
     * Parent id mapped to a RelationMap of that parent's child ids, with the same depths.
     */
    private LongSparseArray<RelationMap> parentRelation;

    public RelationGraph() {
        childRelation = new LongSparseArray<RelationMap>();
        parentRelation = new LongSparseArray<RelationMap>();
    }

    public final void clear() {
        synchronized (this) {
            childRelation.clear();
            parentRelation.clear();
        }
    }

    /**
     * Adding an existing pair replaces its depth in both indexes. For example, addRelation(5, 2,
     * "1") stores 2→"1" under child 5 and 5→"1" under parent 2.
     */
    public final void addRelation(long childId, long parentId, String depth) {
        synchronized (this) {
            RelationMap map = childRelation.get(childId);
            if (map == null) {
                map = new RelationMap();
                childRelation.put(childId, map);
            }
            map.put(parentId, depth);

            map = parentRelation.get(parentId);
            if (map == null) {
                map = new RelationMap();
                parentRelation.put(parentId, map);
            }
            map.put(childId, depth);
        }
    }

    public final void removeRelation(long childId, long parentId) {
        synchronized (this) {
            RelationMap map = childRelation.get(childId);
            if (map != null) {
                map.remove(parentId);
                // Empty maps are dropped, so once an id has no pairs left, lookups for it return
                // null rather than an empty map.
                if (map.count() == 0) {
                    childRelation.remove(childId);
                }
            }

            map = parentRelation.get(parentId);
            if (map != null) {
                map.remove(childId);
                if (map.count() == 0) {
                    parentRelation.remove(parentId);
                }
            }
        }
    }

    /**
     * Reads childRelation, so the result holds the ids that were added as parents of the given id.
     * It is the stored object, not a copy.
     */
    public final RelationMap getChildRelations(long parentId) {
        synchronized (this) {
            return childRelation.get(parentId);
        }
    }

    /**
     * Reads parentRelation, so the result holds the ids that were added as children of the given
     * id. It is the stored object, not a copy.
     */
    public final RelationMap getParentRelations(long childId) {
        synchronized (this) {
            return parentRelation.get(childId);
        }
    }

    public final String toJSONString() {
        String json = "";
        JSONObject root = new JSONObject();
        try {
            synchronized (this) {
                root.put("childRelation", JSON.toJSONString(toMap(childRelation)));
                root.put("parentRelation", JSON.toJSONString(toMap(parentRelation)));
            }
            json = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * fastjson writes a LongSparseArray, and a RelationMap, as {}, so an index is written as a map
     * keyed by id of maps from each related id to its depth: the form that fromJSONString falls
     * back to reading.
     */
    private static Map<Long, Map<Long, String>> toMap(LongSparseArray<RelationMap> relations) {
        Map<Long, Map<Long, String>> map = new HashMap<Long, Map<Long, String>>();
        // keyAt and valueAt walk the entries by position, from 0 to size() - 1.
        for (int i = 0; i < relations.size(); i++) {
            RelationMap relation = relations.valueAt(i);
            Map<Long, String> depths = new HashMap<Long, String>();
            for (int j = 0; j < relation.count(); j++)
                depths.put(relation.getKeyByIndex(j), relation.getRelation(relation.getKeyByIndex(j)));
            map.put(relations.keyAt(i), depths);
        }
        return map;
    }

    /**
     * Only childRelation is read here; parentRelation is rebuilt from it. Missing keys or null
     * input leave the empty defaults.
     */
    public static RelationGraph fromJSONString(String jsonString) {
        RelationGraph graph = new RelationGraph();
        try {
            JSONObject parsed = JSON.parseObject(jsonString);
            if (parsed != null) {
                try {
                    // Any exception from reading the value directly as a LongSparseArray switches
                    // to the map form below.
                    graph.childRelation = parsed.containsKey("childRelation") ? JSON.parseObject(parsed.getString("childRelation"), new TypeReference<LongSparseArray<RelationMap>>() {}) : graph.childRelation;
                } catch (Exception e) {
                    // Fall back to reading the data as a map keyed by id
                    graph.childRelation = new LongSparseArray<RelationMap>();
                    Map<Long, Map<Long, String>> relations = parsed.containsKey("childRelation") ? JSON.parseObject(parsed.getString("childRelation"), new TypeReference<Map<Long, Map<Long, String>>>() {
                    }) : null;
                    if (relations != null) {
                        Set<Long> keys = relations.keySet();
                        for (long key : keys) {
                            // RelationMap is an inner class, so a static method must create it
                            // through a graph instance.
                            RelationMap parents = graph.new RelationMap();
                            for (Map.Entry<Long, String> depth : relations.get(key).entrySet())
                                parents.put(depth.getKey(), depth.getValue());
                            graph.childRelation.put(key, parents);
                        }
                    }
                }
                // Each child's parents are copied in reverse. For example, child 5 with parents
                // {2:"1", 3:"2"} gives parent 2 → {5:"1"} and parent 3 → {5:"2"}.
                if (graph.childRelation != null) {
                    for (int i = 0; i < graph.childRelation.size(); i++) {
                        RelationMap parents = graph.childRelation.valueAt(i);
                        // Skips entries whose value parsed as null.
                        for (int j = 0; parents != null && j < parents.count(); j++) {
                            long parentId = parents.getKeyByIndex(j);
                            RelationMap children = graph.parentRelation.get(parentId);
                            if (children == null) {
                                children = graph.new RelationMap();
                                graph.parentRelation.put(parentId, children);
                            }
                            children.put(graph.childRelation.keyAt(i), parents.getRelation(parentId));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return graph;
    }

    /**
     * Wraps a LongSparseArray from a related id to a depth string; as an inner class, each
     * instance is tied to the graph that created it.
     */
    public final class RelationMap implements Serializable {
        private static final long serialVersionUID = 1L;
        LongSparseArray<String> relations;

        public RelationMap() {
            this.relations = new LongSparseArray<String>();
        }

        /**
         * The Long is unboxed for LongSparseArray, so a null id throws NullPointerException.
         */
        public final void put(Long relationId, String depth) {
            this.relations.put(relationId, depth);
        }

        public final void remove(long relationId) {
            this.relations.remove(relationId);
        }

        public final int count() {
            return this.relations.size();
        }

        /**
         * LongSparseArray keeps its keys sorted in ascending order, so index 0 holds the smallest
         * id; the index must lie in 0..count() - 1.
         */
        public final Long getKeyByIndex(int index) {
            return this.relations.keyAt(index);
        }

        /**
         * Returns null when the id is not present; a null argument throws on unboxing.
         */
        public final String getRelation(Long relationId) {
            return this.relations.get(relationId.longValue());
        }

        public final boolean contains(Long relationId) {
            return this.relations.indexOfKey(relationId) >= 0;
        }
    }
}
