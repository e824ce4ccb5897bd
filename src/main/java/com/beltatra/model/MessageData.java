package com.beltatra.model;

/**
 * The data that goes with a sent text, i.e. its mentions.
 */
public class MessageData extends UnreadRecords {
}
