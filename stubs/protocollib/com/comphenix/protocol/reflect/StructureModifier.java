// Stand-in of ProtocolLib 5.4.0, for running the plugin here: not the real ProtocolLib.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;

/** The fields of one type in a packet, by index. */
public class StructureModifier<T> {
    private final List<T> values = new ArrayList<>();

    public T readSafely(int fieldIndex) {
        return fieldIndex < values.size() ? values.get(fieldIndex) : null;
    }

    /**
     * Grows the list; ProtocolLib throws instead.
     */
    public StructureModifier<T> write(int fieldIndex, T value) {
        while (values.size() <= fieldIndex) values.add(null);
        values.set(fieldIndex, value);
        return this;
    }
}
