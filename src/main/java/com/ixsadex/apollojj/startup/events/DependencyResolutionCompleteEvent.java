/*
 * Holds no fields, so any use can rely only on its type.
 */
package com.ixsadex.apollojj.startup.events;

public class DependencyResolutionCompleteEvent {
}
