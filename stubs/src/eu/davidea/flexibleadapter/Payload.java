// Small working replacement for FlexibleAdapter 5 (eu.davidea; the served 5.1.0 is Java 21 and lacks this class): only the members this app calls.
package eu.davidea.flexibleadapter;

/** Payloads the adapter passes to notifyItemChanged. */
public enum Payload {
    NO_MORE_LOAD
}
