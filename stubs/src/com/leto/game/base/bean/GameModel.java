// Stand-in for the Leto mini-game SDK (not served): there are no games and no recently played ones.
package com.leto.game.base.bean;

public class GameModel {
    private int id;
    private String name;
    private String icon;
    private String publicity;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getPublicity() {
        return publicity;
    }
}
