/*
 * Wraps a single non-null object as an event; equality, hashing and toString all delegate to that
 * object, so two events over equal objects compare equal and hash alike.
 */
package com.ixsadex.apollojj.startup.events;

public class ReadyEvent {

    /**
     * Marked transient, so Java serialization skips it and a deserialized event holds null; equals
     * and hashCode handle that case.
     */
    protected transient Object dep;

    public ReadyEvent(final Object o) {
        if (o == null) {
            throw new IllegalArgumentException("Object cannot be null");
        }
        this.dep = o;
    }

    public Object getReadyObject() {
        return this.dep;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ReadyEvent)) return false;

        final ReadyEvent that = (ReadyEvent) o;

        if (dep != null ? !dep.equals(that.dep) : that.dep != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return dep != null ? dep.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ReadyEvent{" +
                "dep=" + this.dep +
                '}';
    }
}
