package sse.ngts.common.plugin.step;

/**
 * Stand-in for the exchange STEP library's repeating group (outside code that can't be had): the
 * type MessageFactory.create(msgType, countTag) returns. STEPParser reads no group layout, so it
 * builds none.
 */
public class Group extends FieldMap {
}
