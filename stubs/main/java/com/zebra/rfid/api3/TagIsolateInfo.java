package com.zebra.rfid.api3;

// Stand-in for the RFID API3 SDK's tag isolation result: the notation score, the direction
// (theta, phi) toward the tag, an RSSI floor and the last read of the tag.
public class TagIsolateInfo {
    public final float notation;
    public final float[] direction;
    public final float rssiFloor;
    public final TagData tagData;

    public TagIsolateInfo(float notation, float[] direction, float rssiFloor, TagData tagData) {
        this.notation = notation;
        this.direction = direction;
        this.rssiFloor = rssiFloor;
        this.tagData = tagData;
    }

    public TagIsolateInfo(TagIsolateInfo o) { this(o.notation, o.direction.clone(), o.rssiFloor, o.tagData); }
}
