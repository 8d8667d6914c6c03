package com.miui.powerkeeper.event;

/** Stand-in for PowerKeeper's EventsAggregator (host class): only its type is used. */
public class EventsAggregator {
}
