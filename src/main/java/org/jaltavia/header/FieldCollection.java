package org.jaltavia.header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fields kept in insertion order plus a lower-case name index; both must always hold the same
 * fields.
 */
public final class FieldCollection implements Iterable<HeaderField> {
	/**
	 * List of all fields. Used to preserve order.
	 */
	private final List<HeaderField> fields = new LinkedList<HeaderField>();

	/**
	 * Map of all fields for quick look-up. Key is name (in lowercase), value is
	 * {@link List} of all fields with that name, in the order they were added.
	 */
	private final Map<String, List<HeaderField>> fieldsByName = new HashMap<String, List<HeaderField>>();

	public final void addField(final HeaderField field) {
		if (field != null) {
			// Locale.US keeps lower-casing the same whatever the device locale.
			String key = field.getName().toLowerCase(Locale.US);
			List<HeaderField> list = fieldsByName.get(key);
			if (list == null) {
				list = new LinkedList<HeaderField>();
				fieldsByName.put(key, list);
			}
			list.add(field);

			fields.add(field);
		}
	}

	public final List<HeaderField> getFields() {
		// Returns a copy, so callers cannot change the collection through it.
		return new ArrayList<HeaderField>(fields);
	}

	public final HeaderField getField(final String name) {
		// Both a null name and an unknown name give null.
		if (name == null) {
			return null;
		}

		String key = name.toLowerCase(Locale.US);
		List<HeaderField> list = fieldsByName.get(key);
		if (list == null || list.isEmpty()) {
			// Missing field
			return null;
		}
		// With duplicate names, the first one added is returned.
		return list.get(0);
	}

	public final List<HeaderField> getFields(final String name) {
		// Null gives null here, while an unknown name gives an empty list.
		if (name == null) {
			return null;
		}

		String key = name.toLowerCase(Locale.US);
		List<HeaderField> list = fieldsByName.get(key);
		if (list == null || list.isEmpty()) {
			// Missing field(s)
			return Collections.emptyList();
		}
		return new ArrayList<HeaderField>(list);
	}

	public final int removeFields(final String name) {
		if (name == null) {
			return 0;
		}

		String key = name.toLowerCase(Locale.US);
		List<HeaderField> list = fieldsByName.remove(key);
		if (list == null || list.isEmpty()) {
			// Missing field(s)
			return 0;
		}

		// HeaderField does not override equals, so only these exact instances are removed.
		fields.removeAll(list);

		return list.size();
	}

	public final void setField(final HeaderField field) {
		if (field == null) {
			return;
		}

		String key = field.getName().toLowerCase(Locale.US);
		List<HeaderField> list = fieldsByName.get(key);
		if (list == null || list.isEmpty()) {
			// Missing field -> Add
			addField(field);
			return;
		}

		// Replace old field by new one
		list.clear();
		list.add(field);

		// Replace all fields with the same (case-insensitive) name by New:
		// Remove old fields and insert New where the first of the old ones was.
		int index = 0;
		// Never stays -1: the name is indexed, so at least one field matches.
		int insertAt = -1;
		for (Iterator<HeaderField> i = fields.iterator(); i.hasNext(); index++) {
			HeaderField next = i.next();
			if (next.getName().equalsIgnoreCase(field.getName())) {
				i.remove();
				if (insertAt == -1) {
					// Insert at index position of first field
					insertAt = index;
				}
			}
		}
		// Nothing before the first match is removed, so insertAt is still its original position.
		fields.add(insertAt, field);
	}

	@Override
	public final Iterator<HeaderField> iterator() {
		// Read-only iterator, so removal cannot bypass the name index.
		return Collections.unmodifiableList(fields).iterator();
	}

	@Override
	public final String toString() {
		return fields.toString();
	}
}
