/*
 * Pairs a display name with a data string; getId returns that data string as the contact's
 * identifier.
 */
package ca.elnoren.locations;

public
class Contact {
    public String name;
    public String data;

    public Contact(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public String getId() {
        return data;
    }
}
