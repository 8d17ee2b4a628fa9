// Stand-in of ProtocolLib 5.4.0, for running the plugin here: not the real ProtocolLib.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;

/** A packet of one type, with its integer, double and block position fields. */
public class PacketContainer {
    private final PacketType type;
    private final StructureModifier<Integer> integers = new StructureModifier<>();
    private final StructureModifier<Double> doubles = new StructureModifier<>();
    private final StructureModifier<BlockPosition> blockPositions = new StructureModifier<>();

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    public StructureModifier<Integer> getIntegers() {
        return integers;
    }

    public StructureModifier<Double> getDoubles() {
        return doubles;
    }

    public StructureModifier<BlockPosition> getBlockPositionModifier() {
        return blockPositions;
    }
}
