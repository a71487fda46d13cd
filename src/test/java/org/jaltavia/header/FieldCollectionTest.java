/*
 * Tests FieldCollection as an ordered list of header fields whose name lookups ignore case. Each
 * test fills a collection with addField, then checks its contents through lookups and through
 * iteration, where the lines helper renders every field in insertion order. Together the tests
 * cover null handling, replacing fields with setField, removing with removeFields, and an iterator
 * that cannot remove fields.
 */
package org.jaltavia.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FieldCollectionTest {

    /**
     * Iterates the collection itself, so the result shows both its order and each field's "Name:
     * body" form.
     */
    private static List<String> lines(FieldCollection c) {
        List<String> out = new ArrayList<String>();
        for (HeaderField f : c) {
            out.add(f.toString());
        }
        return out;
    }

    @Test
    public void keepsOrderAndLooksUpByNameIgnoringCase() {
        FieldCollection c = new FieldCollection();
        c.addField(new HeaderField("Received", "a"));
        c.addField(new HeaderField("Subject", "hi"));
        c.addField(new HeaderField("RECEIVED", "b"));
        // A null field is dropped: the list below still holds only three entries.
        c.addField(null);

        // Names keep the case they were added with, even though lookups ignore it.
        assertEquals("[Received: a, Subject: hi, RECEIVED: b]", lines(c).toString());
        // getField gives the first match in order, so "a" is returned rather than "b".
        assertEquals("a", c.getField("received").getBody());
        assertEquals(2, c.getFields("Received").size());
        assertTrue(c.getFields("To").isEmpty());
        assertNull(c.getField("To"));
        // An unknown name gives an empty list, but a null name gives null.
        assertNull(c.getFields(null));
    }

    @Test
    public void setFieldReplacesAllOfANameAtTheFirstPlace() {
        FieldCollection c = new FieldCollection();
        c.addField(new HeaderField("From", "x"));
        c.addField(new HeaderField("To", "1"));
        c.addField(new HeaderField("Cc", "y"));
        c.addField(new HeaderField("to", "2"));
        // The new "TO" field takes the first "To" field's place, and the later "to" field is
        // removed.
        c.setField(new HeaderField("TO", "3"));
        // A name that is not present yet is appended at the end.
        c.setField(new HeaderField("Date", "d"));

        assertEquals("[From: x, TO: 3, Cc: y, Date: d]", lines(c).toString());
        assertEquals(1, c.getFields("to").size());
    }

    @Test
    public void removeDropsEveryFieldOfTheNameAndIteratorIsReadOnly() {
        FieldCollection c = new FieldCollection();
        c.addField(new HeaderField("X-A", "1"));
        c.addField(new HeaderField("x-a", "2"));
        c.addField(new HeaderField("X-B", "3"));

        assertEquals(2, c.removeFields("X-a"));
        // The return value is the number of fields removed, so a repeated call returns 0.
        assertEquals(0, c.removeFields("X-a"));
        assertEquals("[X-B: 3]", lines(c).toString());
        assertNull(c.getField("x-a"));
        try {
            c.iterator().remove();
            throw new AssertionError("iterator removed a field");
        } catch (UnsupportedOperationException | IllegalStateException expected) {
            assertEquals(1, c.getFields().size());
        }
    }
}
