/*
 * Checks Persister end to end on an in-memory SQLite database. Saving a child whose parent field
 * holds an unsaved node must also store that parent and give it an id. A query on weight 0.1 must
 * then find the parent, and deleting the child must remove its row.
 */
package com.alvovel.sbir.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersisterTest {
    @Table(name = "node")
    public static class Node {
        @Column(name = "ID", primaryKey = true) Long id;
        @Column(name = "weight") float weight;
        @Column(name = "parent_ID") Node parent;
    }

    @Test
    public void nodesLinkedToTheirParentAreStoredFilteredByWeightAndDeleted() {
        // create(null) opens an in-memory database, so each run starts empty.
        Persister persister = new Persister(SQLiteDatabase.create(null));
        persister.createTable(Node.class);
        Node parent = new Node();
        parent.weight = 0.1f;
        Node child = new Node();
        child.parent = parent;
        // Only the child is saved; the assertion below needs the parent to have been written and
        // given an id through it.
        persister.save(child);

        // The child keeps the default weight 0, so the first row with weight 0.1 can only be the
        // parent, and matching ids shows the parent got its id on save.
        assertEquals(parent.id, persister.query(Node.class,
                EntityMapper.fieldWhereClause(Node.class, "weight", 0.1f)).get(0).id);
        persister.delete(child);
        // A deleted row is no longer found by its id.
        assertNull(persister.find(Node.class, child.id));
    }
}
