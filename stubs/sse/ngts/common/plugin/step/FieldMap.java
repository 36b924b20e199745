package sse.ngts.common.plugin.step;

import java.util.LinkedHashMap;
import java.util.Map;

import sse.ngts.common.plugin.fieldtype.Field;

/**
 * Stand-in for the exchange STEP library's field map (outside code that can't be had): the fields
 * of a message or of its header, each tag's value kept as text. toString writes them as
 * tag=value, each followed by SOH: the tags of fieldOrder first and in that order, then the
 * others in the order they were first set.
 */
public class FieldMap {
	private final Map<Integer, String> fields = new LinkedHashMap<Integer, String>();
	private final int[] fieldOrder;

	public FieldMap() {
		this(new int[0]);
	}

	protected FieldMap(int[] fieldOrder) {
		this.fieldOrder = fieldOrder;
	}

	public void setField(Field field) {
		fields.put(field.getTag(), field.getText());
	}

	/** Fills the caller's field with this map's value for its tag and returns that same field. */
	public <T extends Field> T getField(T field) throws FieldNotFound {
		if (!fields.containsKey(field.getTag())) {
			throw new FieldNotFound(field.getTag());
		}
		field.setText(fields.get(field.getTag()));
		return field;
	}

	public boolean isSetField(Field field) {
		return isSetField(field.getTag());
	}

	public boolean isSetField(int tag) {
		return fields.containsKey(tag);
	}

	@Override
	public String toString() {
		Map<Integer, String> rest = new LinkedHashMap<Integer, String>(fields);
		StringBuilder sb = new StringBuilder();
		for (int tag : fieldOrder) {
			if (rest.containsKey(tag)) {
				sb.append(tag).append('=').append(rest.remove(tag)).append('\u0001');
			}
		}
		for (Map.Entry<Integer, String> e : rest.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\u0001');
		}
		return sb.toString();
	}
}
