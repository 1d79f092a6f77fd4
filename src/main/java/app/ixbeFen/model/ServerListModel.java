/*
 * Holds one server's id, name and country fields as given and never changes them. getTitle returns
 * the name as this item's Searchable title, and getServerId returns the id.
 */
package app.ixbeFen.model;

import ir.mirrajabi.searchdialog.core.Searchable;

/** One VPN server of the API's list; its title is the server's name. */
public class ServerListModel implements Searchable {
    private final String id;
    private final String name;
    private final String countryCode;
    private final String country;

    public ServerListModel(String id, String name, String countryCode, String country) {
        this.id = id;
        this.name = name;
        this.countryCode = countryCode;
        this.country = country;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getServerId() {
        return id;
    }
}
