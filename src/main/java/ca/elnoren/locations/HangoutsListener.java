/*
 * Callback with one method, changed, that signals a change without carrying any details of it.
 */
package ca.elnoren.locations;

public
interface HangoutsListener {
    void changed();
}
