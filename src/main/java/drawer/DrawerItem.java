/*
 * An immutable value for one drawer row. DrawerAdapter puts the title in the row's text and sets
 * the icon only when it is not -1.
 */
package drawer;

/**
 * One entry of the navigation drawer: its title and its icon's drawable id (-1 for none).
 */
public class DrawerItem {
    private final String title;
    private final int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
